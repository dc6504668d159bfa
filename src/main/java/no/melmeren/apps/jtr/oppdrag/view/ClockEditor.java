/*
 * Interactive clock-face widget that lets the user pick any set of the twelve hour positions and
 * keeps that choice in sync with a text form such as "11-2,5". setClock parses the text into the
 * selected array. Touches, toggleAll, select and unselect edit the array, and select and unselect
 * rebuild the text through recalculateClock. Each path refreshes isAllSelected, redraws and hands
 * the text to the registered callback. onSizeChanged must run before onDraw or onTouch, because it
 * sets the center, radius and bounds they read.
 */
package no.melmeren.apps.jtr.oppdrag.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class ClockEditor extends View implements View.OnTouchListener {
    /**
     * Degrees trimmed from each end of a selected arc: each position spans 30 degrees and its arc
     * sweeps 26, leaving a 4-degree gap between neighbouring arcs.
     */
    private final static float HALF_GAP = 2;

    /**
     * Kept true exactly when positions 1 to 12 are all selected; it fills the centre disc and
     * switches the text to the special "12-12" form.
     */
    private boolean isAllSelected = false;
    /**
     * Indexed by hour position 1 to 12; index 0 is unused by every loop and stays false, which is
     * why there are 13 slots.
     */
    private boolean [] selected = new boolean[] {false,false,false,false,false,false,false,false,false,false,false,false,false};
    private PointF center;
    private float radius;
    private Paint unselectedCirclePaint;
    private Paint selectedCirclePaint;
    private Paint unselectedBullseyePaint;
    private Paint selectedBullseyePaint;
    private Paint unselectedPosPaint;
    private Paint selectedPosPaint;
    private RectF clockBounds;

    /**
     * Chosen at the first in-zone contact of a gesture and reset to null on up or cancel, so one
     * drag either only selects or only unselects.
     */
    private TouchMode touchMode = null;
    private Consumer<String> clockChangeCallback = null;

    public ClockEditor(Context context) {
        super(context);
        init();
    }

    public ClockEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        setWillNotDraw(false);

        selectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedCirclePaint.setStyle(Paint.Style.STROKE);
        selectedCirclePaint.setColor(0xFF333333);
        selectedCirclePaint.setStrokeCap(Paint.Cap.BUTT);

        unselectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedCirclePaint.setStyle(Paint.Style.STROKE);
        unselectedCirclePaint.setColor(0xFFDDDDDD);
        unselectedCirclePaint.setStrokeCap(Paint.Cap.BUTT);

        selectedBullseyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedBullseyePaint.setStyle(Paint.Style.FILL);
        selectedBullseyePaint.setColor(0xFF333333);

        unselectedBullseyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedBullseyePaint.setStyle(Paint.Style.FILL);
        unselectedBullseyePaint.setColor(0xFFDDDDDD);

        // Digit colours are the inverse of what lies under them: light text over a dark selected
        // arc, dark text over the light base ring.
        selectedPosPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPosPaint.setStyle(Paint.Style.FILL);
        selectedPosPaint.setColor(0xFFDDDDDD);
        selectedPosPaint.setTextAlign(Paint.Align.CENTER);

        unselectedPosPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPosPaint.setStyle(Paint.Style.FILL);
        unselectedPosPaint.setColor(0xFF333333);
        unselectedPosPaint.setTextAlign(Paint.Align.CENTER);

        setOnTouchListener(this);
    }

    private String clock = "";
    public void setClock(String clock) {
        // Returns early when the text is unchanged, so re-setting the same value neither redraws
        // nor fires the callback; otherwise the string is stored as given, not normalised, until
        // an edit rebuilds it.
        if (clock.equals(this.clock))
            return;

        this.clock = clock;
        for (int i = 1; i <= 12; i++) {
            selected[i] = false;
        }

        // Each comma-separated part is one position or a start-end range; parts outside 1..12 are
        // skipped, and a non-numeric part makes Integer.parseInt throw NumberFormatException.
        if (clock.length() > 0) {
            String[] clockIntervals = clock.split(",");
            for (String clockInterval : clockIntervals) {
                if ("12-12".equals(clockInterval)) {
                    // "12-12" is the stored form of "all positions selected"
                    clockInterval = "1-12";
                }
                int start, end;
                if (clockInterval.contains("-")) {
                    String[] ends = clockInterval.split("-");
                    start = Integer.parseInt(ends[0]);
                    end = Integer.parseInt(ends[1]);
                } else {
                    start = Integer.parseInt(clockInterval);
                    end = start;
                }
                if (start < 1 || start > 12 || end < 1 || end > 12)
                    continue;

                // Ranges may wrap past 12: for "11-2" start becomes 10, and the loop marks 11, 12,
                // wraps to 1, then 2 and stops at end; a part whose start equals end marks only
                // that position.
                --start;
                while (true) {
                    start++;
                    if (start > 12)
                        start = 1;
                    this.selected[start] = true;
                    if (start == end)
                        break;
                }
            }
        }
        recalculateIsAllSelected();
        invalidate();

        triggerCallback();
    }

    /**
     * Exceptions from the callback are logged and swallowed so they cannot break the edit or touch
     * handling that triggered it.
     */
    private void triggerCallback() {
        if (clockChangeCallback != null) {
            try {
                clockChangeCallback.accept(this.clock);
            } catch (Throwable err) {
                Log.d(ClockEditor.class.getSimpleName(), "Callback threw exception", err);
            }
        }
    }

    private void recalculateIsAllSelected() {
        for (int i = 1; i <= 12; i++) {
            if (!selected[i]) {
                this.isAllSelected = false;
                return;
            }
        }
        this.isAllSelected = true;
    }

    /**
     * Builds the text by collecting maximal runs of consecutive selected positions and joining
     * them with commas, a single position written alone and a longer run as start-end.
     */
    private void recalculateClock() {
        String oldClock = clock;
        if (isAllSelected) {
            clock = "12-12"; // Note that this is semantically different from the normal meaning of 12-12
        } else {
            ArrayList<Pair<Integer, Integer>> ticIntervals = new ArrayList<>();
            int i = 1;
            while (i <= 12) {
                if (selected[i]) {
                    int j = i;
                    while (j < 12 && selected[j + 1]) {
                        j++;
                    }
                    ticIntervals.add(new Pair<>(i, j));
                    i = j;
                }
                i++;
            }

            // When several runs touch both 1 and 12, the run ending at 12 is merged into the one
            // starting at 1 as a wrapping range: selections 1,2,5,11,12 give runs
            // (1,2),(5,5),(11,12), which become (11,2),(5,5) and the text "11-2,5".
            if (ticIntervals.size() > 1 && ticIntervals.get(0).first == 1 && ticIntervals.get(ticIntervals.size() - 1).second == 12) {
                ticIntervals.set(0, new Pair<>(ticIntervals.get(ticIntervals.size() - 1).first, ticIntervals.get(0).second));
                ticIntervals.remove(ticIntervals.size() - 1);
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (int j = 0; j < ticIntervals.size(); j++) {
                if (stringBuilder.length() > 0)
                    stringBuilder.append(',');
                Pair<Integer, Integer> pair = ticIntervals.get(j);
                if (pair.first.equals(pair.second)) {
                    stringBuilder.append(pair.first);
                } else {
                    stringBuilder.append(pair.first).append("-").append(pair.second);
                }
            }
            clock = stringBuilder.toString();
        }

        Log.d(ClockEditor.class.getSimpleName(), "clock = " + clock);
        // Unlike setClock, this path fires the callback only when the rebuilt text differs from
        // the previous one.
        if (!clock.equals(oldClock)) {
            triggerCallback();
        }
    }

    /**
     * Flips in one step between nothing selected (empty text) and everything selected ("12-12"),
     * replacing the whole array and firing the callback on every call.
     */
    public void toggleAll() {
        if (isAllSelected) {
            selected = new boolean[] {false,false,false,false,false,false,false,false,false,false,false,false,false};
            isAllSelected = false;
            clock = "";
        } else {
            selected = new boolean[] {false,true,true,true,true,true,true,true,true,true,true,true,true};
            isAllSelected = true;
            clock = "12-12";
        }
        Log.d(ClockEditor.class.getSimpleName(), "clock = " + clock);
        invalidate();
        triggerCallback();
    }

    public void select(int i) {
        // Out-of-range positions and positions already selected are ignored, so repeated drag
        // events over the same tic do no work.
        if (i < 1 || i > 12 || selected[i])
            return;

        selected[i] = true;
        recalculateIsAllSelected();
        recalculateClock();
        invalidate();
    }

    public void unselect(int i) {
        if (i < 1 || i > 12 || !selected[i])
            return;

        selected[i] = false;
        recalculateIsAllSelected();
        recalculateClock();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radius is 40% of the smaller side, leaving room for the stroke and digits; a 500x400
        // view gives radius 160 and centre (250, 200).
        this.radius = 0.5f * 0.8f * Math.min(w, h);
        // The selected stroke is slightly narrower than the grey base ring on the same circle, so
        // a thin grey edge stays visible around selected arcs.
        selectedCirclePaint.setStrokeWidth(this.radius * 0.38f);
        unselectedCirclePaint.setStrokeWidth(this.radius * 0.4f);
        this.center = new PointF(w / 2.0f, h / 2.0f);
        this.clockBounds = new RectF(this.center.x - this.radius,
                this.center.y - this.radius,
                this.center.x + this.radius,
                this.center.y + this.radius);
        super.onSizeChanged(w, h, oldw, oldh);
        selectedPosPaint.setTextSize(this.radius * 0.2f);
        unselectedPosPaint.setTextSize(this.radius * 0.2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre disc of radius 0.4r matches the isInCenter hit area in onTouch and turns dark
        // only when every position is selected.
        canvas.drawCircle(center.x, center.y, radius * 0.4f, isAllSelected ? selectedBullseyePaint : unselectedBullseyePaint);
        canvas.drawArc(clockBounds, 0, 360, false, unselectedCirclePaint);
        for (int i = 1; i <= 12; i++) {
            double angle = i * Math.PI / 6.0;
            if (selected[i]) {
                // Canvas angles start at 3 o'clock and run clockwise; position i sits at i*30-90
                // degrees, so starting 15 degrees earlier plus HALF_GAP centres the 26-degree arc
                // on it, e.g. for i=3 it runs from -13 to 13 degrees.
                canvas.drawArc(clockBounds, i * 30 - 105 + HALF_GAP, 26.0f, false, selectedCirclePaint);
                // Digits sit on the ring's centre line with 12 at the top, using sine for x and
                // minus cosine for y; the small downward shift lowers the text baseline so the
                // digit appears vertically centred.
                canvas.drawText(String.valueOf(i), center.x + radius * (float) Math.sin(angle),
                        radius * 0.07f + center.y - radius * (float) Math.cos(angle), selectedPosPaint);
            } else {
                canvas.drawText(String.valueOf(i), center.x + radius * (float) Math.sin(angle),
                        radius * 0.07f + center.y - radius * (float) Math.cos(angle), unselectedPosPaint);
            }
        }
    }

    /**
     * SELECT_ALL and UNSEELCT_ALL only block further changes for the rest of a gesture, since no
     * later branch of onTouch acts on them.
     */
    private enum TouchMode {
        SELECT_ALL,
        UNSEELCT_ALL,
        SELECT,
        UNSELECT
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down and move events are hit-tested; up and cancel end the gesture, and every other
        // action is consumed and ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                touchMode = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchMode = null;
                return true;
            default:
                return true;
        }

        double distanceFromCenter = (float) Math.hypot(event.getX() - this.center.x, event.getY() - this.center.y);
        // A press between 0.4r and 0.6r, or beyond 1.4r, is in neither zone and leaves touchMode
        // null, so a later move into a zone can still start the gesture.
        boolean isInCenter = distanceFromCenter < this.radius * 0.4;
        boolean isInRing = distanceFromCenter > this.radius * 0.6 && distanceFromCenter < this.radius * 1.4;

        // Find tic mark
        int tic = 0;
        if (isInRing) {
            // atan2 gives 0 at 3 o'clock and grows clockwise on screen because y points down;
            // dividing by pi/6 counts hour steps from -6 to 6. Rounding and adding 3 gives -3..9,
            // and values below 1 get 12 added: straight up gives -3, then 0, then 12; straight
            // left gives 9 from either sign of pi.
            double hourSteps = (float) Math.atan2(event.getY() - this.center.y, event.getX() - this.center.x) / Math.PI * 6;
            tic = (int) Math.round(hourSteps);
            tic += 3;
            if (tic < 1)
                tic += 12;
        }

        // The first in-zone event fixes the mode: the centre toggles everything once, while the
        // ring picks select or unselect from the touched position's current state so the rest of
        // the drag paints the same way.
        if (touchMode == null) {
            // Check if we're touching the center circle
            if (isInCenter) {
                touchMode = isAllSelected ? TouchMode.UNSEELCT_ALL : TouchMode.SELECT_ALL;
                toggleAll();
            } else if (isInRing) {
                // Set mode and immediately select or unselect touched field
                if (selected[tic]) {
                    touchMode = TouchMode.UNSELECT;
                    unselect(tic);
                } else {
                    touchMode = TouchMode.SELECT;
                    select(tic);
                }
            }
        } else if (touchMode == TouchMode.SELECT && isInRing) {
            if (!selected[tic])
                select(tic);
        } else if (touchMode == TouchMode.UNSELECT && isInRing) {
            if (selected[tic])
                unselect(tic);
        }

        // Always consumes the event so the view keeps receiving the whole gesture.
        return true;
    }

    public String getClock() {
        return clock;
    }

    /**
     * Holds a single listener, replacing any earlier one; it receives the clock text after each
     * change.
     */
    public void onClockChange(Consumer<String> callback) {
        clockChangeCallback = callback;
    }
}
