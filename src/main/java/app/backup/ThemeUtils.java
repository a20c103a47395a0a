package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import gmin.app.reservations.hr.free.R;

/**
 * The user's theme and what the screens read from it: the theme index kept in the config table,
 * theme attributes resolved to colours and resources, text styles, and the plain message dialogs.
 */
public class ThemeUtils {

    /** The themes by index: 0-3 light with coloured day bars, 4-5 dark. */
    static final int[] THEMES = {
            R.style.AppTheme_Light, R.style.AppTheme_Blue, R.style.AppTheme_Green,
            R.style.AppTheme_Sand, R.style.AppTheme_Dark, R.style.AppTheme_Night
    };

    /**
     * Index of the chosen theme from the config value app_cfg_param_theme. A missing, empty or
     * out of range value gives theme 0.
     */
    public static int getThemeId(Context ctx) {
        // Theme 0 unless a valid index is read.
        int id = 0;
        try {
            // A missing config value, which throws on trim, or text that is not a number leaves id
            // at 0.
            id = Integer.parseInt(DatabaseSetup.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_theme)).trim());
        } catch (Exception e) { }
        // This range check guarantees a valid index for every THEMES lookup in this class.
        return (id < 0 || id >= THEMES.length) ? 0 : id;
    }

    /** Sets the chosen theme on the activity; it must run before setContentView. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(THEMES[getThemeId(activity)]);
    }

    /** The style name of the chosen theme, handed to the HTML viewer. */
    public static String getThemeName(Context ctx) {
        return ctx.getResources().getResourceEntryName(THEMES[getThemeId(ctx)]);
    }

    /**
     * Resolves a theme attribute in the context's theme, or in the chosen theme when the context
     * has none that holds it (an application context).
     */
    private static TypedValue resolve(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        // Looks in the context's own theme first, following references to their final value.
        if (!ctx.getTheme().resolveAttribute(attr, tv, true)) {
            // A fresh theme is built, so the context's own theme is not changed.
            Resources.Theme theme = ctx.getResources().newTheme();
            theme.applyStyle(THEMES[getThemeId(ctx)], true);
            // If this fails too, tv stays empty, with type TYPE_NULL and resourceId 0, so
            // getAttrColor gives 0 and getAttrResourceId gives 0.
            theme.resolveAttribute(attr, tv, true);
        }
        return tv;
    }

    /** Colour value of a theme attribute; for a colour list, its default colour. */
    public static int getAttrColor(Context ctx, int attr) {
        TypedValue tv = resolve(ctx, attr);
        // An inline colour is used as it is.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return tv.data;
        // A colour or colour list resource is read through ContextCompat, which gives a colour
        // list's default colour. Anything else gives 0, which is transparent.
        return tv.resourceId != 0 ? ContextCompat.getColor(ctx, tv.resourceId) : 0;
    }

    /** Resource id (a drawable, mostly) that a theme attribute points at, 0 when none. */
    public static int getAttrResourceId(Context ctx, int attr) {
        return resolve(ctx, attr).resourceId;
    }

    /** Applies the text appearance of a style to a text view or button. */
    public static void applyTextStyle(Context ctx, TextView view, int style) {
        TextViewCompat.setTextAppearance(view, style);
    }

    public static void showMessage(Activity activity, String message) {
        // No title and no callback, so there is only an OK button and it posts nothing.
        showDialog(activity, message, null, null);
    }

    /**
     * Shows a message with an OK button. With a callback, a cancel button is added and OK posts a
     * Message whose arg1 is DialogInterface.BUTTON_POSITIVE to the callback.
     */
    public static void showDialog(Activity activity, String message, String title, final Handler.Callback onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (title != null)
            builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no callback, OK only closes the dialog.
                if (onConfirm == null)
                    return;
                Message msg = new Message();
                // which is DialogInterface.BUTTON_POSITIVE here.
                msg.arg1 = which;
                // The message goes through a Handler on the clicking thread's looper, so the
                // callback runs after the click returns, not inside it.
                new Handler(onConfirm).sendMessage(msg);
            }
        });
        // Cancel has no listener, so it only closes the dialog and posts nothing.
        if (onConfirm != null)
            builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only the view's window token is used, so the view must be attached to a window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
