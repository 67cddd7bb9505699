/*
 * Paints a fixed backdrop scaled to the drawable's bounds. It lays down a solid base fill, then
 * two radial gradients, then a faint diagonal chain of dots, reusing one Paint and swapping its
 * shader for each layer.
 */
package tv.drarezo.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class NeuralBackdrop extends Drawable {
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    @Override public void draw(Canvas canvas){
        Rect b=getBounds(); float w=b.width(),h=b.height();
        canvas.drawColor(0xFF070E1C);
        // The radius is clamped to at least 1 because RadialGradient rejects a non-positive
        // radius, which zero-width bounds would otherwise produce.
        paint.setShader(new RadialGradient(w*.82f,h*.06f,Math.max(1,w*.72f),new int[]{0xFF123B51,0xFF0C1C33,0xFF070E1C},null,Shader.TileMode.CLAMP));
        canvas.drawRect(b,paint);
        paint.setShader(new RadialGradient(w*.08f,h*.86f,Math.max(1,w*.4f),new int[]{0x2511D9B1,0x0011D9B1},null,Shader.TileMode.CLAMP));
        canvas.drawRect(b,paint); paint.setShader(null);
        paint.setColor(0x1244DFD3); paint.setStrokeWidth(1);
        // Small chain of connected dots in the upper right corner
        for(int i=0;i<5;i++){float x=(.62f+i*.065f)*w,y=(.08f+i*.065f)*h; canvas.drawCircle(x,y,2,paint);
            // Each segment reaches back to the previous dot, so the first dot gets no line; with
            // w=1000 the dots sit at x=620, 685, 750, 815 and 880.
            if(i>0)canvas.drawLine(x-.065f*w,y-.065f*h,x,y,paint);}
    }
    @Override public void setAlpha(int a){paint.setAlpha(a);}
    @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}
    @Override public int getOpacity(){return PixelFormat.OPAQUE;}
}
