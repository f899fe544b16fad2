package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import d.c.a.y.presets.model.Preset;

/**
 * Pages over a preset's assets. With two or more assets each end gets one extra page, and
 * getRealPosition maps pages to assets.
 */
public class BannerPagerAdapter extends PagerAdapter {
  public Preset pagerData;

  public BannerPagerAdapter(Preset pagerData) {
    super();
    this.pagerData = pagerData;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
  }

  @Override
  public int getCount() {
    int itemCount = 0;
    if (pagerData != null && pagerData.assets != null) {
      itemCount = pagerData.assets.size();
    }

    // With two or more items, add one extra page at each end.
    return itemCount < 2 ? itemCount : itemCount + 2;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  /**
   * The inflated layout is the page's key object. isViewFromObject() matches by identity and
   * destroyItem() removes it.
   */
  @Override
  public Object instantiateItem(ViewGroup container, final int position) {
    int itemPosition = getRealPosition(position);

    View layout =
        LayoutInflater.from(container.getContext()).inflate(R.layout.view_item_pager, container, false);

    ImageView image = layout.findViewById(R.id.itemImage);


    Glide
        .with(image.getContext())
        .load(pagerData.getAsset(itemPosition).hash)
        .into(image);

    container.addView(layout);
    return layout;
  }

  /**
   * Example with 3 assets: getCount() is 5, and pages 0 to 4 map to assets 2, 0, 1, 2, 0.
   */
  public final int getRealPosition(int position) {
    int last = getCount() - 1;
    if (last < 1) {
      return position;
    }
    if (position == 0) {
      return last - 2;
    }
    else if (position == last) {
      return 0;
    }
    else {
      return position - 1;
    }
  }
}
