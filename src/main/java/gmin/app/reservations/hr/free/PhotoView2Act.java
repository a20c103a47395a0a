/*
 * Displays one image file in a zoomable view, with the file path taken from the "ifp" intent
 * extra. onCreate stores the path and shows the file name as the title. onStart shows the progress
 * view and, after 100 ms, loads the image through the static loadImage and sets a maximum zoom of
 * 10. loadImage hides the progress view on both success and failure.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.backup.ThemeUtils;

public class PhotoView2Act extends Activity {
    Activity activity = this;
    private String filePath = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_photo_viewer);

        activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The path comes from the "ifp" extra. An unreadable path or a folder ends onCreate early,
        // with no title.
        if (getIntent().hasExtra("ifp")
                && getIntent().getStringExtra("ifp") != null
                && !getIntent().getStringExtra("ifp").isEmpty()) {
            // filePath is set before the checks below, so even an unreadable path or a folder is
            // still passed to loadImage in onStart. When the extra is missing, filePath stays
            // null.
            filePath = getIntent().getStringExtra("ifp");

            File file = new File(filePath);
            if (!file.canRead()) {
                // missing file
                return;
            }

            if (file.isDirectory()) {
                // is folder
                return;
            }

            ((TextView) findViewById(R.id.title_tv)).setText(file.getName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The progress view stays visible until a Picasso callback in loadImage hides it.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast on the next statement requires imageView1 in act_photo_viewer to be a
                // ZoomImageView.
                loadImage(activity, filePath,
                        (ImageView) findViewById(R.id.imageView1),
                        findViewById(R.id.running_circle_progress_rl));

                ((ZoomImageView) activity.findViewById(R.id.imageView1)).setMaxZoom(10.f);
            }
        },
                100);
    }

    /** Loads the image file into the view without caching and hides the progress view when done.
    */
    public static void loadImage(Context activity, String imgFilePath,
            final ImageView imgView, final View progressView) {
        Picasso
                .with(activity)
                .load("file:///" + imgFilePath)
                .fit().centerInside()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imgView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // dismiss progress indicator
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // dismiss progress indicator
                        progressView.setVisibility(View.GONE);
                    }
                });
    }

}
