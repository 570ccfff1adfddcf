package in.myinnos.alphabetsindexfastscrollrecycler;

// Stand-in for the index fast-scroll list library (not served): a RecyclerView that draws a letter
// index bar on its right edge from the adapter's SectionIndexer and scrolls to the section whose
// letter is touched. Only the setters the contact list calls are here; colours are resource ids.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean barVisible = true;
    private int barColor = 0xFF000000;
    private int textColor = 0xFFFFFFFF;
    private int highlightColor = 0xFFFFFFFF;
    private boolean highlightVisible = false;
    private boolean strokeVisible = true;
    private float margin;
    private float transparent = 0.6f;
    private int currentSection = -1;
    private boolean touching = false;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        margin = 5 * density;
    }

    public void setIndexBarVisibility(boolean visible) {
        barVisible = visible;
        invalidate();
    }

    public void setIndexBarColor(int colorRes) {
        barColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexBarTextColor(int colorRes) {
        textColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexbarHighLightTextColor(int colorRes) {
        highlightColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexBarHighLightTextVisibility(boolean visible) {
        highlightVisible = visible;
    }

    /** Margin around the bar, in dp. */
    public void setIndexbarMargin(float marginDp) {
        margin = marginDp * density;
        invalidate();
    }

    /** Opacity of the bar's background, 0 (none) to 1. */
    public void setIndexBarTransparentValue(float value) {
        transparent = value;
        invalidate();
    }

    public void setIndexBarStrokeVisibility(boolean visible) {
        strokeVisible = visible;
        invalidate();
    }

    private String[] sections() {
        if (!(getAdapter() instanceof SectionIndexer))
            return null;
        Object[] s = ((SectionIndexer) getAdapter()).getSections();
        if (s == null || s.length == 0)
            return null;
        String[] result = new String[s.length];
        for (int i = 0; i < s.length; i++)
            result[i] = String.valueOf(s[i]);
        return result;
    }

    private RectF barRect() {
        float width = 20 * density;
        return new RectF(getWidth() - margin - width, margin, getWidth() - margin, getHeight() - margin);
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the index bar and its letters are drawn; unlike the library, this stub never shows
        // a large preview of the touched section's letter over the list.
        super.draw(canvas);
        String[] sections = barVisible ? sections() : null;
        if (sections == null)
            return;
        RectF bar = barRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, transparent))));
        canvas.drawRoundRect(bar, 5 * density, 5 * density, paint);
        if (strokeVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(textColor);
            canvas.drawRoundRect(bar, 5 * density, 5 * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        float step = bar.height() / sections.length;
        paint.setTextSize(Math.min(step * 0.8f, 12 * density));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < sections.length; i++) {
            boolean highlighted = highlightVisible && touching && i == currentSection;
            paint.setColor(highlighted ? highlightColor : textColor);
            paint.setFakeBoldText(highlighted);
            canvas.drawText(sections[i], bar.centerX(), bar.top + step * i + (step + paint.getTextSize()) / 2 - paint.descent() / 2, paint);
        }
        paint.setFakeBoldText(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && inBar(e))
            return true;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && inBar(e)) {
            touching = true;
            scrollToSection(e.getY());
            return true;
        }
        if (touching) {
            if (action == MotionEvent.ACTION_MOVE) {
                scrollToSection(e.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                currentSection = -1;
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    private boolean inBar(MotionEvent e) {
        return barVisible && sections() != null && barRect().contains(e.getX(), e.getY());
    }

    private void scrollToSection(float y) {
        String[] sections = sections();
        if (sections == null)
            return;
        RectF bar = barRect();
        int section = (int) ((y - bar.top) / (bar.height() / sections.length));
        section = Math.max(0, Math.min(sections.length - 1, section));
        currentSection = section;
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        if (getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        else
            scrollToPosition(position);
        invalidate();
    }
}
