package myobfuscated.drawable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Tiles the given bitmap resource over its whole bounds.
 */
public class PatternDrawable extends BitmapDrawable {

    public PatternDrawable(Context context, int resId) {
        super(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId));
        setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
}
