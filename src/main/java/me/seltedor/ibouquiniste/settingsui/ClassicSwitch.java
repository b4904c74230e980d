/*
 * Draws a two-state switch entirely in onDraw: a rounded track 51 by 31 units, scaled and centred
 * vertically, and a round knob that sits at the right end when checked and the left end otherwise.
 * Removing the button drawable, padding and minimum sizes leaves only this custom drawing.
 */
package me.seltedor.ibouquiniste.settingsui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.CompoundButton;

final class ClassicSwitch extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float scale;

    ClassicSwitch(Context context, float scale) {
        super(context);
        this.scale = scale;
        setButtonDrawable(null);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);
        setMinHeight(0);
        setMinWidth(0);
    }

    @Override protected void onDraw(Canvas canvas) {
        float height = 31 * scale, y = (getHeight() - height) / 2f, width = 51 * scale;
        paint.setColor(isChecked() ? 0xff34c759 : 0xffdedee0);
        canvas.drawRoundRect(new RectF(0, y, width, y + height),
                height / 2, height / 2, paint);
        float radius = 13.5f * scale, center = isChecked() ? width - height / 2 : height / 2;
        paint.setColor(0xffbbbbbb);
        // A grey circle drawn slightly lower first and then covered by the white knob leaves a
        // thin shadow along its bottom edge.
        canvas.drawCircle(center, y + height / 2 + .6f * scale, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(center, y + height / 2, radius, paint);
    }

    @Override public void setChecked(boolean checked) {
        // Forces a redraw so the track colour and knob side change at once.
        super.setChecked(checked); invalidate();
    }
}
