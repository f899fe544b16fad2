/*
 * Fetches the motion graphic title categories and then pages of contents from the service,
 * downloading each page's thumbnails one at a time before asking for the next page. run starts the
 * chain with the category request, and its success sorts the categories and starts the content
 * paging at index 1. The fields hasMore, pageIndex, cachedPages and results carry state across
 * pages until the last page is reached. The final result is filtered to downloaded items, grouped
 * by category and posted on the main dispatcher, as are all errors.
 */
package app.cms.client

import android.net.Uri
import app.res.drawable.StorageDirs
import app.asynctask.DebugLog
import app.audio.recorder.LocaleUtils
import app.cache.MotionGraphicTitleUnit
import app.download.ApiManager
import app.cms.client.CategoryListResponse.CategoryEntry
import app.cms.client.ContentListResponse.ContentEntry
import app.image.FileUtils
import app.image.JsonUtils
import app.network.request.CacheStore
import app.network.request.HttpMethod
import app.network.request.HttpRequester
import app.network.request.ResponseCache
import app.network.request.ResponseCallback
import app.network.request.ResponseType
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 從雲端取得動畫模板的 task
 */
class GetCmsMotionGraphicTitleTask(private val useCache: Boolean, private val callback: CmsTaskCallback) : NetworkTask() {
	private val tag = "GetCmsMotionGraphicTitleTask"
	private val logger = DebugLog(tag, false)
	/**
	 * Page span used both for the eindex query value and for the step between page requests.
	 */
	private val pageSize = 30
	private var started = false
	/**
	 * Reported as isCacheValid; once any page comes from cache it stays true for the rest of the
	 * run.
	 */
	private var hasMore = false
	/**
	 * pageIndex counts non-empty pages and cachedPages counts the ones served from cache; the
	 * final callback reports them equal as isLastPage.
	 */
	private var pageIndex = 0
	private var cachedPages = 0
	private val results = CopyOnWriteArrayList<MotionGraphicTitleUnit>()

	override fun run() {
		started = true
		requestCategories(1, useCache)
	}

	override fun handleError(error: TaskResult?) {
		logger.log("callError: $error")
		if (!started) {
			// 還沒開始，重新請求分類
			requestCategories(1, useCache)
		} else {
			// A null error is replaced by a generic ERROR result, so the callback always receives
			// a value.
			callbackError(error ?: TaskResult(ApiManager.ResultCode.ERROR, null))
		}
	}

	private fun callbackError(error: TaskResult) {
		// Each delivery launches in a new MainScope, so callers are notified on the main
		// dispatcher whatever thread the response arrived on.
		MainScope().launch { callback.onError(error) }
	}

	private fun requestCategories(startIndex: Int, isCacheData: Boolean) {
		val url = this.buildUrl(startIndex, ApiManager.getServiceUrl() + "mgt/categories")

		HttpRequester(CategoryFileStore()).execute(url, HttpMethod.GET, ResponseType.STR, isCacheData, null, object : ResponseCallback<CategoryListResponse> {
			// This isCacheData shadows the method argument, so everything below uses the flag the
			// requester reports for this response.
			override fun onSuccess(responseData: CategoryListResponse?, isCacheData: Boolean) {
				if (responseData == null) {
					logger.log("deserialize cms mgt category fail at start index: $startIndex")
					callbackError(TaskResult(ApiManager.ResultCode.ERROR, null))
					return
				}

				if (responseData.status != "OK") {
					logger.log("request cms mgt category, response code not OK at start index: $startIndex")
					callbackError(TaskResult(ApiManager.ResultCode.ERROR, null))
					return
				}

				val categories = responseData.categories
				if (categories != null) {
					if (categories.size > 1) {
						// Ascending order here also fixes the key order of the grouped map, since
						// mutableMapOf keeps insertion order.
						categories.sortWith(compareBy { it.order })
					}

					logger.log("get cms mgt categories count: ${categories.size}")
					makeRequestContentList(categories, startIndex, isCacheData)
				} else {
					// No callback is made on this path.
					logger.log("get an empty cms mgt category list")
				}
			}

			override fun onError(error: TaskResult) {
				logger.log("request cms mgt category error at start index: $startIndex, error: $error")
				callbackError(error)
			}
		}, true, 86400000L, true)
	}

	private fun makeRequestContentList(categories: List<CategoryEntry>, startIndex: Int, isCacheData: Boolean) {
		val url = this.buildUrl(startIndex, ApiManager.getServiceUrl() + "mgt/contents")

		HttpRequester(ContentListFileStore(startIndex)).execute(url, HttpMethod.GET, ResponseType.STR, isCacheData, null, object : ResponseCallback<ContentListResponse> {
			override fun onSuccess(responseData: ContentListResponse?, isCacheData: Boolean) {
				if (responseData == null) {
					logger.log("deserialize cms mgt content list fail at start index: $startIndex")
					callbackError(TaskResult(ApiManager.ResultCode.ERROR, null))
					return
				}

				if (responseData.status != "OK") {
					logger.log("request cms mgt content list, response code not OK at start index: $startIndex")
					callbackError(TaskResult(ApiManager.ResultCode.ERROR, null))
					return
				}

				val contents = responseData.contents
				if (contents != null && contents.size > 0) {
					results.addAll(buildTitles(contents, startIndex))

					// Uses the flag of the current page.
					hasMore = hasMore || isCacheData
					pageIndex++

					if (isCacheData) {
						cachedPages++
					}

					downloadThumbnails(contents, startIndex, 0) {
						// With totalCount 75, pages start at 1, 31 and 61; after 61, 91 exceeds
						// 75, so the final callback fires. The next page inherits this page's
						// cache flag.
						if (startIndex + pageSize <= responseData.totalCount) {
							makeRequestContentList(categories, startIndex + pageSize, isCacheData)
						} else {
							MainScope().launch {
								logger.log("downloadAll cms mgt thumbnail complete!")
								callback.onSuccess(groupByCategory(categories, filterAvailable(results)), categories, hasMore, pageIndex == cachedPages)
							}
						}
					}
				} else {
					logger.log("get an empty cms mgt content list at start index: $startIndex")
					// Only an empty first page reports success, with null titles; an empty later
					// page ends with no callback.
					if (startIndex == 1) MainScope().launch { callback.onSuccess(null, categories, isCacheData, isCacheData) }
				}
			}

			override fun onError(error: TaskResult) {
				logger.log("request cms mgt content list error at start index: $startIndex, error: $error")
				callbackError(error)
			}
		}, true, 86400000L, true)
	}

	private fun buildUrl(startIndex: Int, targetUrl: String): String {
		// For startIndex 1 this sends sindex 1 and eindex 31.
		val endIndex = startIndex + pageSize

		return Uri.parse(targetUrl).buildUpon()
			.appendQueryParameter("lang", LocaleUtils.getLocale()).appendQueryParameter("contentVer", "1.0")
			.appendQueryParameter("categoryId", "-1").appendQueryParameter("sindex", startIndex.toString()).appendQueryParameter("eindex", endIndex.toString()).build().toString()
	}

	private fun filterAvailable(contents: MutableList<MotionGraphicTitleUnit>): List<MotionGraphicTitleUnit> {
		val availableItems = mutableListOf<MotionGraphicTitleUnit>()

		for (item in contents) {
			if (item.isDownloaded) {
				availableItems.add(item)
			} else {
				// Items not yet downloaded are left out, and their folder is cleared while the
				// result is built.
				item.clearParentFolder()
			}
		}

		return availableItems
	}

	/**
	 * Downloads run one after another: each request starts the next from its callback, a failure
	 * only skips that thumbnail, and onComplete runs once after the last index.
	 */
	private fun downloadThumbnails(contents: List<ContentEntry>, startPageIndex: Int, index: Int, onComplete: () -> Unit) {
		if (contents.isEmpty()) {
			onComplete()
		} else if (index < 0 || index >= contents.size) {
			onComplete()
		} else {
			val entry = contents[index]
			val thumbTask = HttpRequester(ThumbnailFileStore(startPageIndex, entry.guid, entry.thumbnailMd5))

			logger.log("now downloading: ${entry.name}")
			// Uses the task's useCache setting, not the page's cache flag.
			thumbTask.execute(entry.thumbnail, HttpMethod.GET, ResponseType.BYTES, useCache, null, object : ResponseCallback<File> {
				override fun onSuccess(responseData: File?, isCacheData: Boolean) {
					if (responseData == null) {
						logger.log("download cms mgt thumb error (save file error) at index: $index")
					}

					downloadThumbnails(contents, startPageIndex, index + 1, onComplete)
				}

				override fun onError(error: TaskResult) {
					logger.log("download cms mgt thumb error at index: $index, error: $error")
					downloadThumbnails(contents, startPageIndex, index + 1, onComplete)
				}
			}, true, 86400000L, false)
		}
	}

	private fun groupByCategory(categories: List<CategoryEntry>, titles: List<MotionGraphicTitleUnit>): Map<String, List<MotionGraphicTitleUnit>> {
		val categorizedTitles = mutableMapOf<String, MutableList<MotionGraphicTitleUnit>>()

		for (category in categories) {
			categorizedTitles[category.name] = mutableListOf()
		}

		val uncategorizedTitles = mutableListOf<MotionGraphicTitleUnit>()
		for (item in titles) {
			// Titles whose category name is not among the fetched categories are dropped.
			if (categorizedTitles.containsKey(item.categoryName)) {
				categorizedTitles[item.categoryName]?.add(item)
			}
		}

		return categorizedTitles
	}

	private fun buildTitles(contents: List<ContentEntry>, startPageIndex: Int): List<MotionGraphicTitleUnit> {
		val titles = mutableListOf<MotionGraphicTitleUnit>()

		for (content in contents) {
			val thumbFile = ThumbnailFileStore.getThumbnailFile(startPageIndex, content.guid)
			// Contents with no category are skipped, and only the first category is used.
			if (content.categories.size > 0) {
				titles.add(MotionGraphicTitleUnit(content.guid, content.name, thumbFile, content.downloadUrl, content.downloadFileSize, content.downloadMd5, content.usageType == "purchase", content.categories[0].guid, content.categories[0].name))
			}
		}

		return titles
	}

	private class CategoryFileStore : CacheStore<CategoryListResponse> {
		override fun getFile(): File {
			return File(StorageDirs.getMotionGraphicTitleDir(), "category")
		}

		override fun read(cacheFile: File?, isCacheData: Boolean): CategoryListResponse? {
			return if (cacheFile != null && cacheFile.exists() && !cacheFile.isDirectory) {
				JsonUtils.readJsonFile(cacheFile, CategoryListResponse::class.java)
			} else {
				null
			}
		}

		override fun canWrite(): Boolean {
			return true
		}
	}

	private class ContentListFileStore(private val pageIndex: Int) : CacheStore<ContentListResponse> {
		override fun getFile(): File {
			// Each page is stored under a folder named by its start index, such as 31/contentList.
			return File(StorageDirs.getMotionGraphicTitleDir(), pageIndex.toString() + File.separator + "contentList")
		}

		override fun read(cacheFile: File?, isCacheData: Boolean): ContentListResponse? {
			return if (cacheFile != null && cacheFile.exists() && !cacheFile.isDirectory) {
				JsonUtils.readJsonFile(cacheFile, ContentListResponse::class.java)
			} else {
				null
			}
		}

		override fun canWrite(): Boolean {
			return true
		}
	}

	private class ThumbnailFileStore(private val pageIndex: Int, private val guid: String, private val md5: String) : CacheStore<File> {
		override fun getFile(): File {
			return File(StorageDirs.getMotionGraphicTitleDir(), pageIndex.toString() + File.separator + "thumb" + File.separator + guid)
		}

		override fun read(cacheFile: File?, isCacheData: Boolean): File? {
			return if (cacheFile != null && cacheFile.exists() && !cacheFile.isDirectory) {
				cacheFile
			} else {
				null
			}
		}

		// 比對已存縮圖的 MD5
		override fun canWrite(): Boolean {
			var digest: String? = null

			try {
				val digester = MessageDigest.getInstance("MD5")
				// Hashes the cached file inside the guid folder, not the folder that getFile
				// returns.
				digest = FileUtils.computeDigest(digester, getThumbnailFile(pageIndex, guid))
			} catch (ex: NoSuchAlgorithmException) {}
			catch (ex: IOException) {}

			// If hashing throws NoSuchAlgorithmException or IOException, digest stays null and
			// false is returned; otherwise the result is an exact string match with the expected
			// MD5.
			return if (digest == null) {
				false
			} else {
				digest == md5
			}
		}

		companion object {
			fun getThumbnailFile(pageIndex: Int, guid: String): File {
				return File(StorageDirs.getMotionGraphicTitleDir(), pageIndex.toString() + File.separator + "thumb" + File.separator + guid + File.separator + ResponseCache.cacheFileName())
			}
		}
	}

	interface CmsTaskCallback {
		/**
		 * isCacheValid and isLastPage carry hasMore and whether every loaded page came from cache.
		 */
		fun onSuccess(titles: Map<String, List<MotionGraphicTitleUnit>>?, categories: List<CategoryEntry>?, isCacheValid: Boolean, isLastPage: Boolean)
		fun onError(error: TaskResult?)
	}
}
