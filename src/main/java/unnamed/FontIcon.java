package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/**
 * An icon drawn as one glyph of an icon font.
 */
public interface FontIcon {

    Typeface getTypeface(Context context);

    int getCodePoint();
}
