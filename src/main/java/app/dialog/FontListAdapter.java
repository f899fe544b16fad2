/*
 * Shows the fonts from FontCache in a RecyclerView. Each row shows one of three things: the font's
 * name drawn in that font, a preview image, or a download button with a progress bar. Touching a
 * row whose font is not yet available starts or cancels a DownloadTask queued on ApiManager. Its
 * callback renames the finished temp file, loads the typeface and updates the row on the UI
 * thread, but only while the holder still shows that same font. Selection lives in selectedIndex
 * and is moved with notifyItemChanged payloads that only toggle the row's selected state.
 * FontListener supplies the current font and receives ready, downloading and message events.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.drawable.StorageDirs;
import app.audio.recorder.AppPreferences;
import app.core.FontCache;
import app.core.FontInfo;
import app.download.ApiManager;
import app.download.LongPair;
import app.cms.client.TaskResult;
import app.download2.DownloadTask;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter {
  public final String tag = FontListAdapter.class.getSimpleName();
  public RecyclerView recyclerView;
  /**
   * Adapter position of the selected row, starting at the first row. It is moved by onItemClick,
   * setSelectedIndex and a finished download of the listener's current font.
   */
  public int selectedIndex = 0;
  /**
   * Replaced with FontCache.getFontList() each time onCreateViewHolder runs, so a list passed to
   * setFonts lasts only until the next holder is created.
   */
  public List<FontCache.FontItem> fonts;
  /**
   * Used only as the Glide context when decoding a preview image runs out of memory. If it is
   * null, that fallback is skipped.
   */
  public Activity activity;

  public class FontViewHolder extends RecyclerView.ViewHolder {

    public TextView text;
    public ProgressBar progressBar;
    public ImageView downloadImage;
    public ImageView cancelImage;
    public ImageView fontImage;
    public ImageView newImage;

    public View itemView;
    /**
     * The font this holder shows now. Download callbacks compare against it to tell whether the
     * row has been recycled for another font.
     */
    public FontCache.FontItem fontItem;

    public FontViewHolder(View itemView) {
      super(itemView);

      this.itemView = itemView;

      text = itemView.findViewById(R.id.material_text_item_text);
      progressBar = itemView.findViewById(R.id.progress_bar_download);
      downloadImage = itemView.findViewById(R.id.font_download_image);
      cancelImage = itemView.findViewById(R.id.font_cancel_image);
      fontImage = itemView.findViewById(R.id.font_image);
      newImage = itemView.findViewById(R.id.font_new_image);
    }

    /**
     * Acts only when the font's full extent (bottom minus top) is taller than the measured
     * textHeight. It then pins the text to the top and pads it so the ascent-to-descent box sits
     * centred. Example: textHeight 40, top -26, bottom 16 gives 42 > 40. With ascent -22 and
     * descent 4 the box is 26, so the padding is (40-26)/2 - (-22+26) = 7 - 4 = 3.
     */
    public final void centerText(TextView textView) {
      // 如果尚未设定文字高度用给定的高度则返回
      if (textHeight < 0) {
        return;
      }

      Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
      if (fontMetrics.bottom - fontMetrics.top > textHeight) {
        int textHeight = (int)(fontMetrics.descent - fontMetrics.ascent);
        // The local textHeight shadows the adapter field, which is reached through
        // FontListAdapter.this.
        int textPaddingTop = (FontListAdapter.this.textHeight - textHeight) / 2 - (int)(fontMetrics.ascent - fontMetrics.top);
        textView.setGravity(Gravity.TOP | Gravity.START);
        textView.setPadding(textView.getPaddingLeft(), textPaddingTop, 0, 0);
        textView.requestLayout();
      }
    }

    /**
     * Chooses one of three layouts for the row, then installs the touch listener that decides
     * between a download and a plain click.
     */
    public void bind(FontCache.FontItem fontItem) {
      this.fontItem = fontItem;

      text.setText(fontItem.name);

      // Below API 23, a font with an id whose typeface is loaded, and whose file exists or whose
      // styleIndex is 0, is shown as its preview image instead of as text.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
          && this.fontItem.id != null
          && this.fontItem.typeface != null
          && ((new File(this.fontItem.path).exists() || this.fontItem.styleIndex == 0))) {
        text.setTypeface(this.fontItem.typeface);
        text.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        downloadImage.setVisibility(View.INVISIBLE);
        cancelImage.setVisibility(View.INVISIBLE);
        fontImage.setVisibility(View.VISIBLE);
        newImage.setVisibility(View.INVISIBLE);

        // A nonzero styleIndex is used as a drawable resource id. Otherwise category is decoded as
        // an image file path.
        if (fontItem.styleIndex != 0) {
          fontImage.setImageDrawable(App.getAppResources().getDrawable(fontItem.styleIndex));
        }
        else {
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile yields null for a missing or undecodable file, and the image is then
            // cleared to transparent.
            Bitmap bitmap = BitmapFactory.decodeFile(this.fontItem.category, options);
            if (bitmap != null) {
              Log.d(tag, "fontImage bitmap is " + this.fontItem.name);
              fontImage.setImageBitmap(bitmap);
            }
            else {
              Log.d(tag, "fontImage bitmap is null");
              fontImage.setImageResource(android.R.color.transparent);
            }
          }
          catch (OutOfMemoryError Error) {
            if (activity != null) {
              Glide.with(activity).load(fontItem.category).into(fontImage);
              fontImage.setColorFilter(Color.argb(255, 0, 0, 0));
            }
          }
        }
      }
      else if (this.fontItem.typeface != null && ((new File(this.fontItem.path).exists() || this.fontItem.styleIndex == 0))) {
        text.setTypeface(this.fontItem.typeface);
        text.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        downloadImage.setVisibility(View.INVISIBLE);
        cancelImage.setVisibility(View.INVISIBLE);
        fontImage.setVisibility(View.INVISIBLE);
        newImage.setVisibility(View.INVISIBLE);

        // textHeight is shared by every row. The first row to finish layout measures it, and later
        // binds centre the text at once.
        if (textHeight < 0) {
          if (text.getViewTreeObserver().isAlive()) {
            text.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                    // Checked again because another row's listener may already have set the
                    // height.
                    if (textHeight < 0) {
                      textHeight = text.getHeight();
                    }
                    centerText(text);

                    // Removed after the first call so the measurement runs only once per bind.
                    if (text.getViewTreeObserver() != null) {
                      text.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                  }
                });
          }
        }
        else {
          centerText(text);
        }
      }
      else {
        // The font is not usable yet, so the row shows the preview image together with its
        // download state.
        text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        text.setVisibility(View.INVISIBLE);
        fontImage.setVisibility(View.VISIBLE);

        if (fontItem.styleIndex != 0) {
          fontImage.setImageDrawable(App.getAppResources().getDrawable(fontItem.styleIndex));
        }
        else {
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(fontItem.category, options);
            if (bitmap != null) {
              Log.d(tag, "fontImage bitmap is " + fontItem.name);
              fontImage.setImageBitmap(bitmap);
            }
            else {
              Log.d(tag, "fontImage bitmap is null");
              fontImage.setImageResource(android.R.color.transparent);
            }
          }
          catch (OutOfMemoryError Error) {
            if (activity != null) {
              Glide.with(activity).load(fontItem.category).into(fontImage);
              fontImage.setColorFilter(Color.argb(255, 0, 0, 0));
            }
          }
        }

        progressBar.setProgress(0);

        // Either handle being non-null means a download is in flight. Both are cleared when the
        // download ends.
        boolean downloading = this.fontItem.download != null || this.fontItem.downloader != null;

        if (downloading) {
          progressBar.setVisibility(View.VISIBLE);
          cancelImage.setVisibility(View.VISIBLE);
          downloadImage.setVisibility(View.INVISIBLE);
          if (this.fontItem.downloader != null) {
            int px_progress = 0;
            LongPair progress = this.fontItem.downloader.getProgress();
            if (progress != null) {
              // Multiplying before dividing keeps whole percents. For example, 30 of 120 bytes
              // gives 3000 / 120 = 25, whereas dividing first would give 0.
              px_progress = (int)(progress.getFirst() * 100L / progress.getSecond());
            }

            progressBar.setProgress(px_progress);
          }
          else {
            progressBar.setProgress(0);
          }
        }
        else {
          progressBar.setVisibility(View.INVISIBLE);
          cancelImage.setVisibility(View.INVISIBLE);
          downloadImage.setVisibility(View.VISIBLE);
        }

        // browsed shows the "new" badge, which the first tap clears.
        if (fontItem.browsed) {
          newImage.setVisibility(View.VISIBLE);
        }
        else {
          newImage.setVisibility(View.INVISIBLE);
        }
      }

      itemView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
          Log.d(tag, "v==view : " + (v == itemView));

          // Records the touched row view on the item, because the download callbacks look up the
          // row's widgets through fontItem.view.
          if (fontItem.view != v) {
            fontItem.view = v;
          }

          // Bundled or already available fonts are left to the click listener
          if (fontItem.path.contains("asset")
              || (
              fontItem.typeface != null
                  && (
                  fontItem.path.equals("__DEFAULT__")
                      || (new File(fontItem.path).exists())
              )
          )) {
            return false;
          }

          // Only ACTION_UP acts. Down and move events still return true so that the gesture stays
          // here.
          if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (fontItem.browsed) {
              newImage.setVisibility(View.INVISIBLE);
              fontItem.browsed = false;
              // Stores the tap in preferences under the prefix plus the font id.
              AppPreferences.putBoolean("Is_Browsed_Sticker_" + fontItem.id, true, App.getAppContext());
            }

            View view = fontItem.view;
            TextView text = view.findViewById(R.id.material_text_item_text);
            ProgressBar progressBar = view.findViewById(R.id.progress_bar_download);
            ImageView downloadImage = view.findViewById(R.id.font_download_image);
            ImageView cancelImage = view.findViewById(R.id.font_cancel_image);
            ImageView fontImage = view.findViewById(R.id.font_image);

            boolean downloading = fontItem.download != null || fontItem.downloader != null;

            // A tap during a download cancels both handles and restores the download icon. Any
            // other tap starts a download for this row's position.
            if (downloading) {
              if (fontItem.download != null) {
                fontItem.download.cancel();
                fontItem.download = null;
              }
              if (fontItem.downloader != null) {
                fontItem.downloader.requestCancel();
                fontItem.downloader = null;
              }
              downloadImage.setVisibility(View.VISIBLE);
              cancelImage.setVisibility(View.INVISIBLE);
              progressBar.setVisibility(View.INVISIBLE);
            }
            else {
              startDownload(fontItem, getAdapterPosition());
            }
          }
          return true;
        }
      });
    }

    /**
     * Shows the progress state, marks the item selected and reports it to the listener. It then
     * picks TTF or OTF from the URL's extension and queues a DownloadTask that writes beside the
     * target file in the fonts directory.
     */
    public final void startDownload(final FontCache.FontItem fontItem, final int position) {
      final View view = fontItem.view;
      // Posted to the UI thread so the view changes are valid from whatever thread calls this.
      App.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          downloadImage.setVisibility(View.INVISIBLE);
          cancelImage.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setProgress(0);
        }
      });

      List<String> objectIDs = new ArrayList<>();
      objectIDs.add(fontItem.id);

      fontItem.selected = true;
      listener.setDownloading(fontItem);


      ApiManager apiManager = ApiManager.getAltInstance();

      if (objectIDs.size() > 0) {
        String fontUrl = fontItem.thumbnailUrl;
        // The extension runs from the last dot. For example, a URL ending "Foo.TTF" gives ".TTF",
        // which the lowercasing below matches as ".ttf".
        String extension = fontUrl.substring(fontUrl.lastIndexOf("."));
        FontInfo fontInfo;

        if (".ttf".equals(extension.toLowerCase())) {
          fontInfo = new FontInfo(FontInfo.FontType.TTF);
        }
        else if (".otf".equals(extension.toLowerCase())) {
          fontInfo = new FontInfo(FontInfo.FontType.OTF);
        }
        else {
          // An unsupported extension undoes the selection and the listener's downloading state,
          // restores the icons and stops.
          fontItem.selected = false;
          listener.setDownloading(null);
          App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              downloadImage.setVisibility(View.VISIBLE);
              cancelImage.setVisibility(View.INVISIBLE);
              progressBar.setVisibility(View.INVISIBLE);
              progressBar.setProgress(0);
            }
          });
          return;
        }

        fontInfo.name = fontItem.id;
        fontInfo.file = fontItem.name;
        fontInfo.url = fontUrl;
        fontInfo.displayName = fontInfo.file;

        File fontsDir = StorageDirs.getFontsDir();
        File fontFile;

        if (fontInfo.getType() == FontInfo.FontType.TTF) {
          // The final file is named by font id plus extension. The download writes to a ".temp"
          // sibling, and onResult renames it.
          fontFile = new File(fontsDir + File.separator + fontItem.id + ".ttf");
        }
        else if (fontInfo.getType() == FontInfo.FontType.OTF) {
          fontFile = new File(fontsDir + File.separator + fontItem.id + ".otf");
        }
        else {
          return;
        }

        File tempFile = new File(fontFile.getAbsolutePath() + ".temp");

        // Storing the task on the item marks it as in flight for bind and the touch listener.
        // Every callback path clears it.
        fontItem.downloader = new DownloadTask(
            URI.create(fontInfo.url),
            tempFile,
            new FontDownloadCallback(this, tempFile, fontFile, fontItem, position)
        );

        apiManager.enqueueTask(fontItem.downloader);
      }
      else {
        listener.onDownloadError("Download error");
      }
    }

    /**
     * Receives the download's events and posts each UI change to the UI thread. Each change except
     * the success work first checks that the holder still shows this font.
     */
    public class FontDownloadCallback implements DownloadTask.DownloadCallback {
      private final FontViewHolder holder;
      /**
       * The last percent posted. onProgress posts only when the percent changes, so repeated byte
       * counts at the same percent cost no UI work.
       */
      private int lastProgress;
      private final File tempFile;
      private final File targetFile;
      private final FontCache.FontItem fontItem;
      private final int position;

      public FontDownloadCallback(
          FontViewHolder holder,
          File tempFile,
          File targetFile,
          FontCache.FontItem fontItem,
          int position
      ) {
        this.holder = holder;
        this.tempFile = tempFile;
        this.targetFile = targetFile;
        this.fontItem = fontItem;
        this.position = position;
        lastProgress = 0;
      }

      @Override
      public void onCancel(Void v) {
        // Cancel restores the icons and clears the item's selected flag and handles.
        App.runOnUiThread(new FailureUiRunnable());

        fontItem.selected = false;
        fontItem.downloader = null;
        fontItem.download = null;
      }

      @Override
      public void onResult(final File file) {
        Log.d(tag, "cloudfont downloaded: file = " + file);

        // Moves the finished temp file to its final name before the typeface is loaded from it.
        tempFile.renameTo(targetFile);

        File realFontFile = FontCache.resolveFontFile(targetFile);

        fontItem.typeface = Typeface.createFromFile(realFontFile);

        // The item keeps its downloader handle until SuccessUiRunnable runs and clears it.
        App.runOnUiThread(new SuccessUiRunnable());
      }

      @Override
      public void onError(TaskResult result) {
        App.runOnUiThread(new ErrorUiRunnable());

        fontItem.selected = false;
        fontItem.downloader = null;
        fontItem.download = null;

        // Chooses the message by connectivity: no network, or a generic download failure.
        if (!App.isNetworkAvailable()) {
          listener.showMessage(R.string.network_not_available);
        }
        else {
          listener.showMessage(R.string.download_fail);
        }
      }

      @Override
      public void onProgress(LongPair progress) {
        int px_progress = (int)(progress.getFirst() * 100L / progress.getSecond());

        if (lastProgress != px_progress) {
          lastProgress = px_progress;
          App.runOnUiThread(new ProgressUiRunnable(px_progress));
        }
      }

      public class ProgressUiRunnable implements Runnable {
        private final int progress;

        public ProgressUiRunnable(int progress) {
          this.progress = progress;
        }

        @Override
        public void run() {
          // The row now shows another font, so the update is dropped.
          if (holder.fontItem != fontItem) {
            return;
          }
          View view = fontItem.view;
          ProgressBar progressBar = view.findViewById(R.id.progress_bar_download);

          progressBar.setProgress(progress);
        }
      }

      public class ErrorUiRunnable implements Runnable {
        @Override
        public void run() {
          if (holder.fontItem != fontItem) {
            return;
          }
          View view = fontItem.view;
          TextView text = view.findViewById(R.id.material_text_item_text);
          ProgressBar progressBar = view.findViewById(R.id.progress_bar_download);
          ImageView downloadImage = view.findViewById(R.id.font_download_image);
          ImageView cancelImage = view.findViewById(R.id.font_cancel_image);
          ImageView fontImage = view.findViewById(R.id.font_image);

          downloadImage.setVisibility(View.VISIBLE);
          cancelImage.setVisibility(View.INVISIBLE);
          progressBar.setVisibility(View.INVISIBLE);
          progressBar.setProgress(0);
        }
      }

      public class FailureUiRunnable implements Runnable {
        @Override
        public void run() {
          if (holder.fontItem != fontItem) {
            return;
          }
          View view = fontItem.view;
          TextView text = view.findViewById(R.id.material_text_item_text);
          ProgressBar progressBar = view.findViewById(R.id.progress_bar_download);
          ImageView downloadImage = view.findViewById(R.id.font_download_image);
          ImageView cancelImage = view.findViewById(R.id.font_cancel_image);
          ImageView fontImage = view.findViewById(R.id.font_image);

          downloadImage.setVisibility(View.VISIBLE);
          cancelImage.setVisibility(View.INVISIBLE);
          progressBar.setVisibility(View.INVISIBLE);
          progressBar.setProgress(0);
        }
      }

      public class SuccessUiRunnable implements Runnable {
        @Override
        public void run() {
          // Restyles the row only if it still shows this font. The selection move and the ready
          // report depend on the listener's current font, not on the row.
          View view = fontItem.view;
          TextView text = view.findViewById(R.id.material_text_item_text);
          ProgressBar progressBar = view.findViewById(R.id.progress_bar_download);
          ImageView downloadImage = view.findViewById(R.id.font_download_image);
          ImageView cancelImage = view.findViewById(R.id.font_cancel_image);
          ImageView fontImage = view.findViewById(R.id.font_image);

          if (holder.fontItem == fontItem) {
            text.setTypeface(fontItem.typeface);
            text.setVisibility(View.VISIBLE);
            fontImage.setVisibility(View.INVISIBLE);
            downloadImage.setVisibility(View.INVISIBLE);
            cancelImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
          }

          FontCache.FontItem currentFont = listener.getCurrentFont();
          // Example: with selection at row 2 and this download at row 5, rows 2 and 5 are notified
          // with payloads false and true, so only their selected state is rebound.
          if (currentFont == fontItem) {
            int previousSelectedIndex = getSelectedIndex();

            if (previousSelectedIndex != position) {
              selectedIndex = position;

              notifyItemChanged(previousSelectedIndex, false);
              notifyItemChanged(getSelectedIndex(), true);
            }

            listener.onFontReady(fontItem);
            listener.setDownloading(null);
          }

          // Cleared last, which makes the item look idle to later binds and touches.
          fontItem.selected = false;
          fontItem.downloader = null;
          fontItem.download = null;
        }
      }
    }
  }

  /**
   * Shared by every row and set once from the first row's measured text height.
   */
  public int textHeight = -1; // 此值 >= 0 才启用文字垂直置中, 否则使用一般排版方式

  /**
   * onItemClick skips it when null, while the download paths call it directly.
   */
  public FontListener listener;

  /**
   * Deselects the old row, selects the holder's current position and reports that font as ready.
   */
  private void onItemClick(FontViewHolder holder, View v) {
    notifyItemChanged(selectedIndex, false);
    selectedIndex = holder.getAdapterPosition();
    notifyItemChanged(selectedIndex, true);

    if (listener != null) {
      listener.onFontReady(fonts.get(selectedIndex));
    }
  }

  public FontListAdapter(final Activity activity) {
    super();
    this.activity = activity;
  }


  @Override
  public int getItemCount() {
    // fonts must already hold a list when the RecyclerView first asks for the count.
    return fonts.size();
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    final FontCache.FontItem font = fonts.get(position);
    FontViewHolder holder = ((FontViewHolder)viewHolder);
    holder.bind(font);
    holder.itemView.setSelected(selectedIndex == position);
    // This fires only when the touch listener returns false, that is, for fonts that are already
    // available.
    holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
  }

  /**
   * A non-empty payload comes from notifyItemChanged(position, Boolean) and only refreshes the
   * selected state. An empty payload falls through to the full two-argument bind.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payload) {
    if (payload.isEmpty()) {
      super.onBindViewHolder(holder, position, payload);
    }
    else {
      holder.itemView.setSelected(selectedIndex == position);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Reloads the list from FontCache for every new holder, without notifying the adapter.
    this.fonts = FontCache.getFontList();

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    final View itemView = inflater.inflate(R.layout.view_material_text_item, parent, false);
    return new FontViewHolder(itemView);
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * @return -1 表示没有找到
   */
  public int findFontIndex(String filePath) {
    int index = -1;
    for (FontCache.FontItem item : fonts) {
      ++index;
      if (item.path.contentEquals(filePath)) {
        return index;
      }
    }

    return -1;
  }

  public void setFonts(List<FontCache.FontItem> fonts) {
    this.fonts = fonts;
    // Rebinds every row, since positions and selection may no longer match the new list.
    notifyDataSetChanged();
  }

  public void setListener(FontListener listener) {
    this.listener = listener;
  }

  public void setSelectedIndex(int selectedIndex) {
    // An unchanged index returns early, so the same row is not notified twice.
    if (selectedIndex == this.selectedIndex) {
      return;
    }

    notifyItemChanged(this.selectedIndex, false);
    this.selectedIndex = selectedIndex;
    notifyItemChanged(this.selectedIndex, true);
  }

  /**
   * Callbacks from the adapter to its host for the current font, selection, download state and
   * messages.
   */
  public interface FontListener {
    /**
     * A finished download selects and reports its font only when this returns that same item.
     */
    FontCache.FontItem getCurrentFont();

    void onFontReady(FontCache.FontItem fontItem);

    /**
     * Gets the item being downloaded, or null when the download finishes or its extension is
     * unsupported.
     */
    void setDownloading(FontCache.FontItem fontItem);

    void showMessage(int resid);

    void onDownloadError(String message);
  }
}
