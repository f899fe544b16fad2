/*
 * RecyclerView adapter for a pack list whose items are pairs of an image resource and a string
 * resource. In looping mode the list is reported twice and positions wrap with a modulo, so the
 * second copy shows the same content. Each holder carries a spring that returns its translationX
 * to 0; BouncyEdgeEffectFactory cancels it while dragging and starts it on release. The adapter
 * keeps a weak reference to its RecyclerView, exposed through recyclerViewSource.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerProvider;

import com.en.creative.video.editing.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class InAppPackAdapter extends RecyclerView.Adapter<InAppPackAdapter.PackHolder> {

	public static class PackHolder extends RecyclerView.ViewHolder {

		public ImageView imageView;

		public TextView textView;

		/**
		 * A low-stiffness, low-bouncy spring on translationX whose final position is 0.
		 */
		public SpringAnimation bounceAnimator;

		public PackHolder(View view) {
			super(view);
			imageView = view.findViewById(R.id.image_view);
			textView = view.findViewById(R.id.text_view);

			SpringForce springForce = new SpringForce();
			springForce.setFinalPosition(0f);
			springForce.setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
			springForce.setStiffness(SpringForce.STIFFNESS_LOW);
			bounceAnimator = new SpringAnimation(view, DynamicAnimation.TRANSLATION_X);
			bounceAnimator.setSpring(springForce);
		}

		public static ImageView getImageView(PackHolder host) {
			return host.imageView;
		}

		public static TextView getTextView(PackHolder host) {
			return host.textView;
		}

	}

	/**
	 * Set when a holder is created; the reference is weak so the adapter does not keep the view
	 * alive.
	 */
	public WeakReference<RecyclerView> recyclerViewRef;

	public boolean looping = true;

	/**
	 * Each array holds an image resource at index 0 and a string resource at index 1.
	 */
	public List<int[]> items;

	public InAppPackAdapter(List<int[]> items) {
		this.items = items;
	}

	public static WeakReference getRecyclerViewRef(InAppPackAdapter adapter) {
		return adapter.recyclerViewRef;
	}

	// while looping, the list is shown twice
	@Override
	public int getItemCount() {
		// E.g. 3 items give 6 positions while looping; an empty list gives 0, so onBindViewHolder
		// never divides by zero.
		return looping ? items.size() * 2 : items.size();
	}

	/**
	 * Changes the count without notifying RecyclerView, so the caller must refresh the adapter or
	 * use setLoopingAnimated instead.
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * Notifies RecyclerView only when looping changes. Turning it off removes one copy of n items:
	 * the first copy when animated, the second otherwise. Either way the count drops from 2n to n.
	 * Turning it on inserts the second copy, so the count rises from n to 2n.
	 */
	public void setLoopingAnimated(boolean looping, boolean animated) {
		// With n = 3: turning looping off animated removes positions 0–2, otherwise 3–5; turning
		// it on inserts 3 items starting at position 3.
		if (this.looping == looping) {
			return;
		}
		this.looping = looping;
		if (!looping) {
			if (animated) {
				notifyItemRangeRemoved(0, items.size());
			} else {
				notifyItemRangeRemoved(items.size(), items.size());
			}
		} else {
			notifyItemRangeInserted(items.size(), items.size());
		}
	}

	public boolean isLooping() {
		return looping;
	}

	@Override
	public void onBindViewHolder(PackHolder holder, int position) {
		// Wraps looping positions onto the list; e.g. with 3 items, position 4 binds item 1.
		int realPos = position % items.size();
		int[] item = items.get(realPos);
		PackHolder.getImageView(holder).setImageResource(item[0]);
		PackHolder.getTextView(holder).setText(item[1]);
	}

	@NonNull
	@Override
	public PackHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// keep a reference to the holding RecyclerView
		if (parent instanceof RecyclerView) {
			recyclerViewRef = new WeakReference<>((RecyclerView) parent);
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
		return new PackHolder(view);
	}

	public RecyclerProvider recyclerViewSource = new RecyclerProvider() {
		@Override
		public RecyclerView getRecyclerView() {
			// Null before any holder is created or once the RecyclerView has been collected.
			return recyclerViewRef == null ? null : recyclerViewRef.get();
		}
	};

	public int getItemLayoutId() {
		return R.layout.dialog_in_app_pack_view;
	}

}
