/*
 * Draws one tracked barcode's bounding box as a colored outline on the camera overlay. A tracker
 * passes in the latest detection through updateBarcode, and draw turns that detection's box into
 * overlay coordinates.
 */
package com.solbetor.finder.screens.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solbetor.finder.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

	private static final int[] COLORS = new int[]{
			Color.BLUE,
			Color.CYAN,
			Color.GREEN
	};

	/**
	 * Static, so every instance shares it and each constructor moves it forward: the first graphic
	 * gets index 1 (cyan), the next gets 2 (green), then 0 (blue), and so on.
	 */
	private static int colorIndex = 0;
	private int id;

	private Paint rectPaint;
	private Paint textPaint;
	private volatile Barcode barcode;

	BarcodeGraphic(GraphicOverlay overlay) {
		super(overlay);

		colorIndex = (colorIndex + 1) % COLORS.length;
		final int selectedColor = COLORS[colorIndex];

		rectPaint = new Paint();
		rectPaint.setColor(selectedColor);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(4.0f);

		textPaint = new Paint();
		textPaint.setColor(selectedColor);
		textPaint.setTextSize(36.0f);
	}

	public void setId(int id) {
		this.id = id;
	}

	void updateBarcode(Barcode barcode) {
		this.barcode = barcode;
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// The volatile field is read once, so a single draw uses one detection even if
		// updateBarcode replaces it meanwhile. It stays null until the first update, and then
		// nothing is drawn.
		Barcode barcode = this.barcode;
		if (barcode == null) {
			return;
		}

		RectF rect = new RectF(barcode.getBoundingBox());
		rect.left = scaleX(rect.left);
		rect.top = scaleY(rect.top);
		rect.right = scaleX(rect.right);
		rect.bottom = scaleY(rect.bottom);
		canvas.drawRect(rect, rectPaint);
	}
}
