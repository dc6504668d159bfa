package no.melmeren.apps.jtr.oppdrag.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The observation form's clock button. It shows the chosen clock positions in ClockEditor's
 * notation, for example "Kl 11-2", and the form opens a ClockEditor from its clicks.
 */
public class ClockButton extends AppCompatButton {

    private String clock = "";

    public ClockButton(Context context) {
        super(context);
        showClock();
    }

    public ClockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showClock();
    }

    public ClockButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showClock();
    }

    public void setClock(String clock) {
        this.clock = clock == null ? "" : clock;
        showClock();
    }

    private void showClock() {
        setText(clock.length() > 0 ? "Kl " + clock : "Klokke");
    }
}
