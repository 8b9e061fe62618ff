/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting), which no package registry
 * here serves. Written from this app's callers; only what they use: a small working bar chart that
 * draws its bars from its data, labels its axes through the given formatters and reports a tapped
 * bar to its listener. It never zooms or scrolls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Bars stand on the left axis's minimum; each x value owns a slot one x unit wide, and a bar is
 * the data's bar width (in x units) wide, centred in its slot.
 */
public class BarChart extends View {
    private static final int GRID_COLOR = Color.rgb(160, 160, 160);

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean touchEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlighted;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getData() {
        return data;
    }

    /**
     * Replaces the bars and clears the tapped bar; call invalidate to redraw.
     */
    public void setData(BarData data) {
        this.data = data;
        this.highlighted = null;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Drawn in the middle while there is no data; an empty text leaves the chart blank.
     */
    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        this.noDataTextColor = color;
    }

    /**
     * Fills the area behind the bars in light grey.
     */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    /**
     * Draws a frame around the area of the bars.
     */
    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    /**
     * This stand-in never zooms, so there is nothing to switch.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * While disabled, taps select nothing.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private List<BarEntry> allEntries() {
        List<BarEntry> entries = new ArrayList<>();
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) entries.add(set.getEntryForIndex(i));
            }
        }
        return entries;
    }

    /**
     * Works out the value ranges and the rectangle of the bars; false when there is nothing to
     * draw.
     */
    private boolean computeLayout() {
        List<BarEntry> entries = allEntries();
        if (entries.isEmpty()) return false;
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (BarEntry e : entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            dataMin = Math.min(dataMin, e.getY());
            dataMax = Math.max(dataMax, e.getY());
        }
        // Without a set minimum, the range here starts at 0 (lower for negative data) and ends
        // exactly at the highest value. MPAndroidChart's YAxis instead adds 10 % space below and
        // above the data by default, so with only positive values its axis need not start at 0.
        minY = Float.isNaN(axisLeft.getAxisMinimum()) ? Math.min(0f, dataMin) : axisLeft.getAxisMinimum();
        maxY = Math.max(dataMax, minY);
        if (maxY - minY <= 0f) maxY = minY + 1f;

        float pad = px(8f);
        float left = pad;
        float right = getWidth() - pad;
        if (axisLeft.isEnabled()) left += labelWidth(axisLeft);
        if (axisRight.isEnabled()) right -= labelWidth(axisRight);
        float top = pad;
        float bottom = getHeight() - pad;
        if (xAxis.isEnabled()) {
            float labelHeight = textHeight(xAxis.getTextSize()) + px(4f);
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) top += labelHeight;
            else bottom -= labelHeight;
        }
        if (legend.isEnabled() && hasLegendEntries()) bottom -= textHeight(legend.getTextSize()) + px(4f);
        content.set(left, top, right, bottom);
        return content.width() > 0 && content.height() > 0;
    }

    private float textHeight(float sizeDp) {
        paint.setTextSize(px(sizeDp));
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float labelWidth(YAxis axis) {
        paint.setTextSize(px(axis.getTextSize()));
        float width = 0f;
        for (float value : yLabelValues(axis)) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(value)));
        }
        return width > 0f ? width + px(4f) : 0f;
    }

    private float[] yLabelValues(YAxis axis) {
        int count = axis.getLabelCount();
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = minY + (maxY - minY) * i / (count - 1);
        return values;
    }

    private boolean hasLegendEntries() {
        for (BarDataSet set : data.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) return true;
        }
        return false;
    }

    private float xToPixel(float x) {
        return content.left + (x - (minX - 0.5f)) / (maxX - minX + 1f) * content.width();
    }

    private float yToPixel(float y) {
        return content.bottom - (y - minY) / (maxY - minY) * content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!computeLayout()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                paint.setColor(noDataTextColor);
                paint.setTextSize(px(12f));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawBars(canvas);
        drawXAxis(canvas);
        if (legend.isEnabled() && hasLegendEntries()) drawLegend(canvas);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1f));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawBars(Canvas canvas) {
        float halfWidth = data.getBarWidth() / 2f;
        RectF bar = new RectF();
        List<BarDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float base = yToPixel(Math.max(minY, Math.min(0f, maxY)));
                float tip = yToPixel(Math.max(minY, e.getY()));
                bar.set(xToPixel(e.getX() - halfWidth), Math.min(base, tip),
                        xToPixel(e.getX() + halfWidth), Math.max(base, tip));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (highlighted != null && highlighted.getDataSetIndex() == s
                        && highlighted.getX() == e.getX() && set.getHighLightAlpha() > 0) {
                    paint.setColor(Color.argb(set.getHighLightAlpha(), 0, 0, 0));
                    canvas.drawRect(bar, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(xAxis.getTextColor());
                    paint.setTextSize(px(xAxis.getTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The value is printed as String.valueOf(y), such as 12.0, whereas
                    // MPAndroidChart formats it through the data set's value formatter.
                    canvas.drawText(String.valueOf(e.getY()), bar.centerX(), bar.top - px(2f), paint);
                }
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        paint.setStrokeWidth(px(1f));
        paint.setColor(GRID_COLOR);
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }
        paint.setTextSize(px(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = bottom ? content.bottom + px(4f) - fm.ascent : content.top - px(4f) - fm.descent;
        // Labels that would overlap the previous one are skipped, so long axes stay readable.
        float lastRight = -Float.MAX_VALUE;
        for (float x = (float) Math.ceil(minX); x <= maxX; x++) {
            float centre = xToPixel(x);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(centre, content.top, centre, content.bottom, paint);
            }
            String label = xAxis.getValueFormatter().getFormattedValue(x);
            float halfText = paint.measureText(label) / 2f;
            if (centre - halfText < lastRight + px(2f)) continue;
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(label, centre, baseline, paint);
            lastRight = centre + halfText;
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        float lineX = left ? content.left : content.right;
        paint.setStrokeWidth(px(1f));
        paint.setColor(GRID_COLOR);
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(lineX, content.top, lineX, content.bottom, paint);
        }
        paint.setTextSize(px(axis.getTextSize()));
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? content.left - px(4f) : content.right + px(4f);
        for (float value : yLabelValues(axis)) {
            float y = yToPixel(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setColor(axis.getTextColor());
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value), textX, y + paint.getTextSize() / 3f, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        paint.setTextSize(px(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float size = paint.getTextSize();
        float x = content.left;
        float y = getHeight() - px(8f) - px(2f);
        for (BarDataSet set : data.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - size, x + size, y, paint);
            x += size + px(4f);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel()) + px(12f);
        }
    }

    /**
     * A tap selects the bar whose slot holds it: the bar is highlighted and the listener gets its
     * entry. A tap beside every slot clears the selection and tells the listener so.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        performClick();
        BarEntry hit = null;
        int hitSet = 0;
        if (computeLayout() && content.contains(event.getX(), event.getY())) {
            float x = (minX - 0.5f) + (event.getX() - content.left) / content.width() * (maxX - minX + 1f);
            List<BarDataSet> sets = data.getDataSets();
            for (int s = 0; s < sets.size() && hit == null; s++) {
                for (int i = 0; i < sets.get(s).getEntryCount(); i++) {
                    BarEntry e = sets.get(s).getEntryForIndex(i);
                    if (Math.abs(e.getX() - x) <= 0.5f) {
                        hit = e;
                        hitSet = s;
                        break;
                    }
                }
            }
        }
        // Here a tap on the bar that is already highlighted selects it again; in MPAndroidChart
        // the same tap clears the highlight and calls onNothingSelected.
        if (hit != null) {
            highlighted = new Highlight(hit.getX(), hitSet);
            invalidate();
            if (selectionListener != null) selectionListener.onValueSelected(hit, highlighted);
        } else {
            highlighted = null;
            invalidate();
            if (selectionListener != null) selectionListener.onNothingSelected();
        }
        return true;
    }
}
