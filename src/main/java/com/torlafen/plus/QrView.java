package com.torlafen.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * Square QR code: dark modules on white with a four-module quiet zone, scaled to the largest
 * square that fits.
 */
final class QrView extends View {
    private final Paint paint = new Paint();
    private BitMatrix matrix;

    QrView(Context context) {
        super(context);
        paint.setColor(0xff101828);
    }

    /** Encodes the sections joined in order. Content that can't be encoded leaves the view white. */
    void set(String[] sections) {
        StringBuilder text = new StringBuilder();
        for (String section : sections) text.append(section);
        try {
            // Size 0 gives one matrix cell per module, quiet zone included; onDraw does the scaling.
            matrix = new QRCodeWriter().encode(text.toString(), BarcodeFormat.QR_CODE, 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 4));
        } catch (Exception e) {
            matrix = null;
        }
        invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    @Override protected void onDraw(Canvas canvas) {
        int side = Math.min(getWidth(), getHeight());
        canvas.drawColor(Color.WHITE);
        if (matrix == null || side <= 0) return;
        int n = matrix.getWidth();
        float cell = side / (float) n;
        // Rounded edges from the same grid leave no seams between neighbouring modules.
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (matrix.get(x, y))
                    canvas.drawRect(Math.round(x * cell), Math.round(y * cell),
                            Math.round((x + 1) * cell), Math.round((y + 1) * cell), paint);
    }
}
