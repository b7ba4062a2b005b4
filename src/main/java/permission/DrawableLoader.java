package permission;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {

    // The drawable of that resource id, for the context's theme.
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
