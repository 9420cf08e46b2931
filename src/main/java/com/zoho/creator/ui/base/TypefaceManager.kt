/*
 * Resolves Typeface objects for text styles and applies them to TextViews. When no family is
 * passed, it comes from the context theme's fontConfig, or "Default" when there is none. "Default"
 * and "Proxima Nova" map to platform sans-serif variants. Any other family is loaded from
 * per-style .ttf files under ZCBaseUtilKt.getFontFamilyBaseFolder and cached per family and style
 * name in the singleton, with a platform style used when no file can be loaded. Icon fonts are
 * loaded and cached separately from assets, and a suspend path asks ZOHOCreator's font info
 * repository for a style's download URL.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build
import android.util.Log
import android.util.LruCache
import android.util.Pair
import android.widget.TextView

import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

import java.io.File
import java.io.IOException

class TypefaceManager private constructor() {

    companion object {

        /**
         * Single shared instance; the style cache, icon typeface and extractor set below live as
         * long as it does.
         */
        val INSTANCE = TypefaceManager()

        @JvmStatic
        fun getInstance() = INSTANCE
        /**
         * Holds at most four icon typefaces keyed by asset path; loading a fifth distinct file
         * evicts the least recently used one.
         */
        private val fontIconTypeFaceCache=LruCache<String,Typeface>(4)

        /**
         * Extractors go into a HashSet, so adding an equal extractor twice keeps a single entry.
         */
        fun addTextStyleExtractor(textStyleExtractor: TextStyleExtractor) {
            INSTANCE.getTextStyleExtractors().add(textStyleExtractor)
        }

        @JvmStatic
        fun getFontIconTypeFaceForTTFFile(context: Context,fontIconFile:String):Typeface{
            // On a cache miss the font is read from assets and stored, so later calls with the
            // same path skip the asset read.
            var typeFace=fontIconTypeFaceCache.get(fontIconFile)
            if(typeFace==null){
                typeFace=Typeface.createFromAsset(context.assets, fontIconFile);
                fontIconTypeFaceCache.put(fontIconFile,typeFace)
            }

            return typeFace
        }



    }


    /**
     * Returns the live set rather than a copy; addTextStyleExtractor mutates it through this
     * getter.
     */
    fun getTextStyleExtractors() = textStyleExtractors

    /**
     * Keyed by fontFamily + "_" + style name and filled only by getTypeface for families other
     * than the two built-in names.
     */
    private val customTypeFaces = HashMap<String, Typeface>()
    /**
     * Loaded lazily by getFontIconTypeface and then reused for every later caller.
     */
    private var fontIconTypeface:Typeface? = null
    private val textStyleExtractors = HashSet<TextStyleExtractor>()



    /**
     * Falls back to the "Default" family when the theme or its fontConfig is missing, which
     * selects the platform sans-serif mapping in getTypeface.
     */
    fun applyTypeface(textView: TextView, textStyle: TextStyle?) {
        val theme = textView.context.getZCAndroidTheme()
        if(theme?.fontConfig != null){
            applyTypeface(textView, textStyle, theme.fontConfig.fontName)
        }else{
            applyTypeface(textView, textStyle, "Default")
        }
    }
    /**
     * A null style leaves the view's current typeface untouched instead of reaching the null check
     * in getTypeface.
     */
    fun applyTypeface(textView: TextView, textStyle: TextStyle?, fontFamily: String) {
        if (textStyle != null) {
            textView.typeface = getTypeface(textView.context, textStyle, fontFamily)
        }
    }

    fun getTypeface(context: android.content.Context,textStyle: TextStyle?, fontFamily: String) : Typeface{
        // This check sits outside the try, so a null style throws to the caller rather than
        // falling back to a default typeface.
        if(textStyle == null){
            throw IllegalArgumentException("Param 'textStyle' can't be null.")
        }
        return try {
            // Exact, case-sensitive match: only these two names take the platform mapping, and
            // every other family name goes through the custom font cache.
            val result = if(fontFamily.equals("Default") || fontFamily.equals("Proxima Nova")){
                when (textStyle.name) {
                    ZCCustomTextStyle.NORMAL.name -> Typeface.defaultFromStyle(Typeface.NORMAL)
                    // Light, black and medium weights come from named system families, since
                    // defaultFromStyle offers only normal, bold, italic and bold italic.
                    ZCCustomTextStyle.LIGHT.name -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                    ZCCustomTextStyle.BOLD.name -> Typeface.defaultFromStyle(Typeface.BOLD)
                    ZCCustomTextStyle.ITALIC.name -> Typeface.defaultFromStyle(Typeface.ITALIC)
                    ZCCustomTextStyle.BLACK.name -> Typeface.create("sans-serif-black", Typeface.NORMAL)
                    ZCCustomTextStyle.BOLD_ITALIC.name -> Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
                    ZCCustomTextStyle.EXTRA_BOLD.name -> Typeface.defaultFromStyle(Typeface.BOLD)
                    ZCCustomTextStyle.LIGHT_ITALIC.name -> Typeface.create("sans-serif-light", Typeface.ITALIC)
                    ZCCustomTextStyle.SEMI_BOLD.name -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    ZCCustomTextStyle.SEMI_BOLD_ITALIC.name -> Typeface.create("sans-serif-medium", Typeface.ITALIC)
                    else -> Typeface.defaultFromStyle(Typeface.NORMAL)
                }
            }else{
                // For family "MyFont" and a style named BOLD the key is "MyFont_BOLD".
                val typefaceNameToCheckForCustomFont = fontFamily + "_" + textStyle.name
                // The first request builds and caches. Whatever buildTypeFace returns, including
                // its platform fallback when no file exists yet, stays under this key for the life
                // of the singleton, so this instance does not read a file added later.
                if (!customTypeFaces.containsKey(typefaceNameToCheckForCustomFont)) {
                    val typefaceToCache = buildTypeFace(context, fontFamily, textStyle)
                    customTypeFaces[typefaceNameToCheckForCustomFont] = typefaceToCache
                    typefaceToCache
                } else {
                    customTypeFaces[typefaceNameToCheckForCustomFont]!!
                }
            }
            result
        } catch (e: Exception){
            // Any exception thrown while resolving degrades to the platform style chosen by
            // getDefaultTypeface instead of failing the caller.
            getDefaultTypefaceStyle(textStyle)
        }
    }

    /**
     * Same theme lookup as applyTypeface(TextView, TextStyle?), but returns the typeface instead
     * of setting it.
     */
    fun getTypeface(context: android.content.Context,textStyle: TextStyle?) : Typeface{
        val theme = context.getZCAndroidTheme()
        return if(theme?.fontConfig != null){
            getTypeface(context, textStyle, theme.fontConfig.fontName)
        }else{
            getTypeface(context, textStyle, "Default")
        }
    }

    fun applyFontIconTypeface(view: TextView?) {
        if (view == null) {
            return
        }
        view.typeface = getFontIconTypeface(view.context)
    }

    fun getFontIconTypeface(context: Context): Typeface? {
        // Only the first call reads fonticon.ttf from assets, using that call's context; later
        // calls return the stored typeface whatever context they pass.
        if (fontIconTypeface == null) {
            fontIconTypeface = Typeface.createFromAsset(context.assets, "fonticon.ttf")
        }
        return fontIconTypeface
    }
   private fun getUniqueNameForCustomFont(fontName:String,textStyle: TextStyle):String{
       // Maps a style to the file name it is expected under, e.g. family "MyFont" with BOLD_ITALIC
       // gives "MyFont-BoldItalic.ttf"; unmatched styles use the Regular file name.
       val result=if (textStyle.name == ZCCustomTextStyle.NORMAL.name) {
           fontName+"-Regular.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.LIGHT.name) {
           fontName+"-Light.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.BOLD.name) {
           fontName+"-Bold.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.ITALIC.name) {
           fontName+"-Italic.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.BLACK.name) {
           fontName+"-Black.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.BOLD_ITALIC.name) {
           fontName+"-BoldItalic.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.EXTRA_BOLD.name) {
           fontName+"-ExtraBold.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.LIGHT_ITALIC.name) {
           fontName+"-LightItalic.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.SEMI_BOLD.name) {
           fontName+"-SemiBold.ttf"
       } else if (textStyle.name == ZCCustomTextStyle.SEMI_BOLD_ITALIC.name) {
           fontName+"-SemiBoldItalic.ttf"
       } else {
           // return default typeface style
           fontName+"-Regular.ttf"
       }
        return result
    }

   private fun buildTypeFace(context: Context, fontFamily: String, textStyle: TextStyle): Typeface {
       // Font, FontFamily and CustomFallbackBuilder need API 29 (Q); older versions load the file
       // with Typeface.createFromFile instead.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          try {
           val fontFileDetails = getFontFileForCustomFont(context, fontFamily, textStyle)
           // The Pair says which style's file was found: the requested one or the NORMAL
           // substitute.
           if (fontFileDetails != null && fontFileDetails.second.exists()) {
               val font =  Font.Builder(fontFileDetails.second).build();
               val fontFamily=FontFamily.Builder(font).build()
               val typeface = Typeface.CustomFallbackBuilder(fontFamily).build()
               // if required style not found in downloaded files then apply style to typeface
               return if (fontFileDetails.first != textStyle) {
                   Typeface.create(typeface, getDefaultTypeface(textStyle))
               } else {
                   typeface
               }
           }

       } catch (exe: IOException) {
           val exceptionMessage = exe.message!!
           Log.e("Typeface Manager", exceptionMessage)
       }
      } else{
          try {
              val fontFileDetails = getFontFileForCustomFont(context, fontFamily, textStyle)
              if (fontFileDetails != null && fontFileDetails.second.exists()) {
                  val typeface = Typeface.createFromFile(fontFileDetails.second)
                  // if required style not found in downloaded files then apply style to typeface
                  return if (fontFileDetails.first != textStyle) {
                      Typeface.create(typeface, getDefaultTypeface(textStyle))
                  } else {
                      typeface
                  }
              }

          } catch (exe: Exception) {
              val exceptionMessage = exe.message!!
              Log.e("Typeface Manager", exceptionMessage)
          }
      }
       // Reached when no usable file exists or loading failed, so the caller still gets a platform
       // style from getDefaultTypeface.
       return getDefaultTypefaceStyle(textStyle)

   }

    /**
     * Tries the requested style's file first, then the family's Regular file; null means neither
     * exists in the family folder, and the Pair records which style was actually found.
     */
    private fun getFontFileForCustomFont(context: Context, fontFamily: String, textStyle: TextStyle): Pair<TextStyle, File>?{
        // return target font style (or) default style (if target font not available)
        val fontFamilyBaseFolder = ZCBaseUtilKt.getFontFamilyBaseFolder(context, fontFamily)
        val fontFileTargetStyle = File(fontFamilyBaseFolder, getUniqueNameForCustomFont(fontFamily, textStyle))
        if(fontFileTargetStyle.exists()){
            return Pair(textStyle, fontFileTargetStyle)
        }
        val fontFileDefaultStyle = File(fontFamilyBaseFolder, getUniqueNameForCustomFont(fontFamily, ZCCustomTextStyle.NORMAL))
        if(fontFileDefaultStyle.exists()){
            return Pair(ZCCustomTextStyle.NORMAL, fontFileDefaultStyle)
        }
        return null
    }

    suspend fun getFontStyleDownloadUrl(context: Context, textStyle: TextStyle?) : String?{
        val theme = context.getZCAndroidTheme()
        // Without a themed font family there is nothing to download, so null is returned without
        // contacting the repository.
        val fontFamily = theme?.fontConfig?.fontName ?: return null
        return getFontStyleDownloadUrlForCustomFont(fontFamily, textStyle)
    }
    suspend fun getFontStyleDownloadUrlForCustomFont(fontFamily: String, textStyle: TextStyle?): String? {
        return ZOHOCreator.getFontInfoRepository().getFontDownloadUrlForStyle(
            fontFamily,
            when(textStyle){
                ZCCustomTextStyle.NORMAL -> "Regular"
                ZCCustomTextStyle.BOLD -> "Bold"
                ZCCustomTextStyle.SEMI_BOLD -> "SemiBold"
                ZCCustomTextStyle.LIGHT -> "Light"
                else -> "Regular"
            }
        )
    }

    private fun getDefaultTypefaceStyle(textStyle: TextStyle): Typeface {
        return Typeface.defaultFromStyle(getDefaultTypeface(textStyle))
    }

    /**
     * Collapses each custom style into one of the four platform style constants, e.g. SEMI_BOLD
     * and LIGHT give NORMAL, BLACK and EXTRA_BOLD give BOLD, and unmatched names give NORMAL.
     */
    private fun getDefaultTypeface(textStyle: TextStyle): Int {
       return if (textStyle.name == ZCCustomTextStyle.NORMAL.name) {
            Typeface.NORMAL
        } else if (textStyle.name == ZCCustomTextStyle.LIGHT.name) {
            Typeface.NORMAL
        } else if (textStyle.name == ZCCustomTextStyle.BOLD.name) {
            Typeface.BOLD
        } else if (textStyle.name == ZCCustomTextStyle.ITALIC.name) {
            Typeface.ITALIC
        } else if (textStyle.name == ZCCustomTextStyle.BLACK.name) {
            Typeface.BOLD
        } else if (textStyle.name == ZCCustomTextStyle.BOLD_ITALIC.name) {
            Typeface.BOLD_ITALIC
        } else if (textStyle.name == ZCCustomTextStyle.EXTRA_BOLD.name) {
            Typeface.BOLD
        } else if (textStyle.name == ZCCustomTextStyle.LIGHT_ITALIC.name) {
            Typeface.ITALIC
        } else if (textStyle.name == ZCCustomTextStyle.SEMI_BOLD.name) {
            Typeface.NORMAL
        } else if (textStyle.name == ZCCustomTextStyle.SEMI_BOLD_ITALIC.name) {
            Typeface.ITALIC
        } else {
           Typeface.NORMAL
        }
    }

}
