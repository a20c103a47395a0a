/*
 * A Button carrying three public integer tags, group id, item index and position, set by its
 * constructor.
 */
package app.backup;

import android.content.Context;
import android.widget.Button;

public class TaggedButton extends Button {
	public int groupId;
	public int itemIndex;
	public int position;
	
	
	public TaggedButton(Context context, int groupId, int itemIndex, int position) {
		super(context);
		this.groupId = groupId;
		this.itemIndex = itemIndex;
		this.position = position;
	}

}
