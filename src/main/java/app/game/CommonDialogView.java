/*
 * Builds the content view for a dialog from the common_dialog layout, filling in the title and
 * message text.
 */
package app.game;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.bravevan.preference.R;

public class CommonDialogView {
    public static View createDialogView(LayoutInflater inflater, CharSequence title, CharSequence message) {
        // Inflated without a parent, so the caller must attach it, for example as a dialog's view.
        View v = inflater.inflate(R.layout.common_dialog, null, false);

        ((TextView)v.findViewById(R.id.common_dialog_title)).setText(title);
        ((TextView)v.findViewById(R.id.common_dialog_message)).setText(message);
        // With no title, the title view is removed from the layout, and the message is centered
        // with at least three lines.
        if (title == null || title.length() <= 0) {
            ((TextView)v.findViewById(R.id.common_dialog_title)).setVisibility(View.GONE);
            ((TextView)v.findViewById(R.id.common_dialog_message)).setGravity(Gravity.CENTER);
            ((TextView)v.findViewById(R.id.common_dialog_message)).setMinLines(3);
        }

        return v;
    }
}
