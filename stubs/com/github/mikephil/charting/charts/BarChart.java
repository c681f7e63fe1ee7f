package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart: a View that draws one data set as bars in the data set's
 * colours, scaled to the x axis and left axis bounds, with the x axis formatter's label under (or
 * over) each bar. It has no y axis labels, legend, touch handling or zoom.
 */
public class BarChart extends View {
    /** Bar width in x axis units, MPAndroidChart's default. */
    public static final float BAR_WIDTH = 0.85f;

    public BarData data;
    public Description description = new Description();
    public String noDataText = "No chart data available.";
    public boolean drawGridBackground;
    public boolean drawBorders;
    public final Legend legend = new Legend();
    public final AxisBase axisLeft = new AxisBase();
    public final AxisBase axisRight = new AxisBase();
    public final XAxis xAxis = new XAxis();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Sets the data and takes the axis bounds not set by hand from it.
     */
    public void setData(BarData data) {
        // A null data throws here at data.dataSet, whereas MPAndroidChart's setData takes null and
        // shows the no-data text.
        this.data = data;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (BarEntry entry : data.dataSet.entries) {
            minX = Math.min(minX, entry.x);
            maxX = Math.max(maxX, entry.x);
            minY = Math.min(minY, entry.y);
            maxY = Math.max(maxY, entry.y);
        }
        // Half a bar is always added at each end here; MPAndroidChart does this only after
        // setFitBars(true).
        xAxis.calculate(minX - BAR_WIDTH / 2, maxX + BAR_WIDTH / 2);
        // The y bounds are the data's own, without the top and bottom space that MPAndroidChart's
        // YAxis adds, so with y values 2 and 5 the bar of 2 gets barTop equal to bottom and no
        // height.
        axisLeft.calculate(minY, maxY);
        axisRight.calculate(minY, maxY);
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        // This stand-in does not zoom.
    }

    public void setPinchZoom(boolean enabled) {
        // This stand-in does not zoom.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        paint.setTextAlign(Paint.Align.CENTER);
        if (data == null) {
            paint.setColor(Color.GRAY);
            canvas.drawText(noDataText, (left + right) / 2, (top + bottom) / 2, paint);
            return;
        }
        // One text line of room for the x labels, on the axis's side.
        float labelHeight = xAxis.enabled ? paint.getTextSize() * 1.5f : 0;
        boolean labelsOnTop = xAxis.position == XAxis.XAxisPosition.TOP;
        if (labelsOnTop) {
            top += labelHeight;
        } else {
            bottom -= labelHeight;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        float xScale = (right - left) / xAxis.axisRange;
        float yScale = (bottom - top) / axisLeft.axisRange;
        BarDataSet dataSet = data.dataSet;
        for (int index = 0; index < dataSet.entries.size(); index++) {
            BarEntry entry = dataSet.entries.get(index);
            float center = left + (entry.x - xAxis.axisMinimum) * xScale;
            float barTop = bottom - (entry.y - axisLeft.axisMinimum) * yScale;
            paint.setColor(dataSet.colors.get(index % dataSet.colors.size()));
            canvas.drawRect(center - BAR_WIDTH / 2 * xScale, barTop, center + BAR_WIDTH / 2 * xScale, bottom, paint);
            paint.setColor(Color.DKGRAY);
            if (dataSet.drawValues) {
                canvas.drawText(String.valueOf(entry.y), center, barTop - paint.descent(), paint);
            }
            if (xAxis.enabled && xAxis.valueFormatter != null) {
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(entry.x, xAxis), center,
                        labelsOnTop ? top - paint.descent() : bottom + labelHeight - paint.descent(), paint);
            }
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.text, right, getHeight() - getPaddingBottom() - paint.descent(), paint);
    }
}
