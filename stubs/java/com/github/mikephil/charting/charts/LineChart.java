// Stand-in for MPAndroidChart's LineChart (not served): a View that draws each data set's entries as
// a line in its colour, with the entries' icons, an optional fill, and the x-axis labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Paints a frame, x labels and each data set as a stroked path with optional fill and icons, all
 * in onDraw; unlike MPAndroidChart it draws no y labels, right axis, legend, description or entry
 * circles.
 */
public class LineChart extends View {
    private static final float PAD = 40f;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ranges: the axes' when set, else the data's.
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    range[0] = Math.min(range[0], e.getX());
                    range[1] = Math.max(range[1], e.getX());
                    range[2] = Math.min(range[2], e.getY());
                    range[3] = Math.max(range[3], e.getY());
                }
            }
        }
        float minX = pick(xAxis.getAxisMinimum(), range[0], 0f), maxX = pick(xAxis.getAxisMaximum(), range[1], 1f);
        float minY = pick(axisLeft.getAxisMinimum(), range[2], 0f), maxY = pick(axisLeft.getAxisMaximum(), range[3], 1f);
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        float left = PAD, top = PAD / 2, w = getWidth() - 1.5f * PAD, h = getHeight() - 1.5f * PAD;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, top, left + w, top + h, paint);
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(PAD / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels every whole x in the range, where MPAndroidChart spaces out a computed number
            // of labels.
            for (int x = (int) Math.ceil(minX); x <= maxX; x++) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), left + w * (x - minX) / (maxX - minX), top + h + PAD * 0.8f, paint);
            }
        }
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            LineDataSet line = set instanceof LineDataSet ? (LineDataSet) set : null;
            Path path = new Path();
            float[][] points = new float[set.getEntries().size()][];
            for (int i = 0; i < points.length; i++) {
                Entry e = set.getEntries().get(i);
                float fy = (e.getY() - minY) / (maxY - minY);
                points[i] = new float[]{left + w * (e.getX() - minX) / (maxX - minX), top + h * (axisLeft.isInverted() ? fy : 1 - fy)};
                if (i == 0) path.moveTo(points[i][0], points[i][1]);
                else path.lineTo(points[i][0], points[i][1]);
            }
            paint.setColor(set.getColor());
            if (line != null && line.isDrawFilledEnabled() && points.length > 0) {
                Path fill = new Path(path);
                fill.lineTo(points[points.length - 1][0], top + h);
                fill.lineTo(points[0][0], top + h);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(line.getFillAlpha());
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            canvas.drawPath(path, paint);
            for (int i = 0; i < points.length; i++) {
                Drawable icon = set.getEntries().get(i).getIcon();
                if (icon != null && (line == null || line.isDrawIconsEnabled())) {
                    int half = (int) (PAD / 4);
                    icon.setBounds((int) points[i][0] - half, (int) points[i][1] - half, (int) points[i][0] + half, (int) points[i][1] + half);
                    icon.draw(canvas);
                }
            }
        }
    }

    private static float pick(float axis, float data, float fallback) {
        if (!Float.isNaN(axis)) return axis;
        return Math.abs(data) == Float.MAX_VALUE ? fallback : data;
    }
}
