/*
 * Draws a pie chart of the given values as filled wedges, one per value in its matching color,
 * over a blurred dark disc that acts as a shadow. onSizeChanged derives the centre and radius from
 * the smaller side. onDraw turns each value's share of the total into a sweep angle and lays the
 * wedges end to end from 0 degrees.
 */
package com.rallalin.ireap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PieChartView extends View {

	Paint piePaint;
	Paint shadePaint;
	Paint titlePaint;
	Paint legendPaint;

	private double[] values;
	private int colors[];
	private String[] legend; 

	private String title;

	private int startX;
	private int startY;
	private int radius;
	Context context;
	Bitmap bitmap;
	
	private Date startDate;
	private Date endDate; 
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * colors needs at least as many entries as values, since onDraw indexes both with the same
	 * counter.
	 */
	public PieChartView(Context context, AttributeSet attrs, String title, double[] values, String[] legend, int[] colors, Date startDate, Date endDate) {
		super(context, attrs);
		this.context = context;
		this.piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.piePaint.setStyle(Paint.Style.FILL);
		this.piePaint.setColor(0xAADD00FF);
		
		this.shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.shadePaint.setColor(0xFF101010);
		this.shadePaint.setMaskFilter(new BlurMaskFilter(8, Blur.NORMAL));
		
		this.titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.titlePaint.setColor(0xFF444444);
		this.titlePaint.setTextSize(32);
		this.titlePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		this.legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.legendPaint.setTextSize(20f);
		this.legendPaint.setColor(Color.BLACK);
		
		
		this.values = values;
		
		this.title = title;
		
		this.legend = legend;
		
		this.colors = colors;
		
		this.startDate = startDate;
		
		this.endDate = endDate;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		// Drawn first and one pixel wider than the pie, so only its blurred rim shows around the
		// wedges.
		canvas.drawCircle(this.startX, this.startY, this.radius+1, this.shadePaint);
		double total = 0.0;
		for (int i=0; i<this.values.length; i++) total += this.values[i];
		double startAngle = 0;
		
		// degrees per unit of value
		final double degreesPerUnit = 360.0/total;
		RectF arcRect = new RectF(startX-radius,startY-radius, startX+radius, startY+radius);
		for (int i=0; i<this.values.length; i++) {
			this.piePaint.setColor(this.colors[i]);		
			// startAngle is still 0 on the first pass, so both branches start where the previous
			// wedge ended. For values {1, 3}, degreesPerUnit is 90, and the wedges sweep 0 to 90
			// and 90 to 360, measured clockwise from the 3 o'clock direction.
			if(i == 0){
				canvas.drawArc(arcRect, 0, (float) (this.values[i]*degreesPerUnit), true, this.piePaint);
			}else{
				canvas.drawArc(arcRect, (float)startAngle, (float) (this.values[i]*degreesPerUnit), true, this.piePaint);
			}
			startAngle += (this.values[i]*degreesPerUnit);	
		}
		
		canvas.save();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;
		
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Without an exact size, each side takes the smaller of the two offered sizes: AT_MOST 600
		// wide and AT_MOST 400 high gives 400 by 400, while an EXACTLY width of 600 keeps 600 by
		// 400.
		if (wMode == MeasureSpec.EXACTLY) {
			width = wSize;
		} else if (hSize > wSize) {
			width = wSize;
		} else {
			width = hSize;
		}
		
		if (hMode == MeasureSpec.EXACTLY) {
			height = hSize;
		} else if (hSize > wSize) {
			height = wSize;
		} else {
			height = hSize;
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The centre sits half the smaller side in from the top-left corner on both axes, so a
		// wide view draws the pie at its left end. For 600 by 400, startX and startY are 200 and
		// the radius is round(160) = 160.
		if(h < w){
			startX = h/2;
			startY = h/2;
			radius = (int) Math.round(h/2.5);
		}
		else {
			startX = w/2;
			startY = w/2;
			radius = (int) Math.round(w/2.5);
		}
	}

}
