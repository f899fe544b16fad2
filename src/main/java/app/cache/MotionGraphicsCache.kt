/*
 * Keeps two shared name tables, one keyed by asset name and one by effect name, and turns a
 * timeline unit into a display title by picking the table from its clip's type. Both maps live in
 * the companion object, so every instance reads and writes the same entries, whichever instance is
 * used.
 */
package app.cache

import app.timeline.EditorProject
import app.timeline.TextStyle
import app.timeline.TimelineUnit
import com.en.creative.video.editing.App
import java.io.File

/**
 * 動畫標題名稱的緩存
 */
public class MotionGraphicsCache
{
    public fun putTitle(assetName: String?, name: String?) {
        // A null key or name is ignored, and a repeated key overwrites the earlier name.
        if ((assetName == null) || (name == null)) return
        titlesByKey[assetName] = name
    }

    public fun findTitleByKey(assetName: String?): String? {
        assetName ?: return null
        // A built-in string resource for the key wins over any name stored through putTitle.
        TitleCatalog.titleResources[assetName]?.let {
            return App.getStringRes(it)
        }
        return titlesByKey[assetName]
    }

    public fun putGlfxTitle(glfxName: String?, name: String?) {
        if ((glfxName == null) || (name == null)) return
        titlesByGlfxName[glfxName] = name
    }

    public fun findGlfxTitle(glfxName: String): String? {
        return titlesByGlfxName[glfxName]
    }

    public fun resolveClipTitle(g: TimelineUnit?): String? {
        g ?: return null
        val clip = g.clip
        if (clip is TextStyle) {
            val glfx = clip.effect ?: return null
            return findGlfxTitle(glfx.name)
        } else if (clip is EditorProject) {
            val path = clip.scriptPath ?: return null
            // The lookup key is the name of the folder holding the script, so a path ending in
            // xyz/file gives the key xyz.
            val assetDir = File(path).parentFile ?: return null
            return findTitleByKey(assetDir.name)
        } else {
            return null
        }
    }

    public companion object {
        private var instance: MotionGraphicsCache? = null

        // Motion Graphics Title 的名稱表
        private val titlesByKey = mutableMapOf<String, String>()
        private val titlesByGlfxName = mutableMapOf<String, String>()

        /**
         * 获取自定义动画模板缓存实例
         */
        @JvmStatic
        public fun getInstance(): MotionGraphicsCache {
            return instance ?: kotlin.run {
                synchronized(this) {
                    // Checked again under the lock so a thread that waited on the lock returns the
                    // instance made by the first one.
                    instance ?: kotlin.run {
                        instance = MotionGraphicsCache()
                        instance!!
                    }
                }
            }
        }
    }
}
