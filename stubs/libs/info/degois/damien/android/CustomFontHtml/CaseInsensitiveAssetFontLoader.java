/*
 * Stand-in for CustomFontHtml's CaseInsensitiveAssetFontLoader: finds a font face among the app's
 * assets (fonts/<name>.ttf or .otf, or <name>.ttf/.otf at the top), ignoring case.
 */
package info.degois.damien.android.CustomFontHtml;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CaseInsensitiveAssetFontLoader implements CustomHtml.FontLoader {

    private final Context context;
    private final Map<String, Typeface> loaded = new HashMap<>();

    public CaseInsensitiveAssetFontLoader(Context context) {
        this.context = context;
    }

    @Override
    public Typeface getFont(String name) {
        String key = name.trim().toLowerCase();
        if (loaded.containsKey(key)) {
            return loaded.get(key);
        }
        Typeface typeface = null;
        for (String folder : new String[]{"fonts", ""}) {
            String path = findAsset(folder, key);
            if (path != null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch (RuntimeException e) {
                    typeface = null;
                }
                break;
            }
        }
        loaded.put(key, typeface);
        return typeface;
    }

    private String findAsset(String folder, String key) {
        try {
            String[] files = context.getAssets().list(folder);
            if (files == null) {
                return null;
            }
            for (String file : files) {
                String lower = file.toLowerCase();
                if (lower.equals(key + ".ttf") || lower.equals(key + ".otf")) {
                    return folder.isEmpty() ? file : folder + "/" + file;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
