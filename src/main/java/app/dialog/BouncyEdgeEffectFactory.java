/*
 * Replaces RecyclerView's edge glow with a bounce. Pulling past an edge shifts every visible item
 * sideways, and releasing or flinging into the edge starts each item's spring from
 * InAppPackAdapter.PackHolder, which pulls its translation back to 0. Every child's holder must be
 * a PackHolder, or the casts throw ClassCastException.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BouncyEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

	public static class BouncyEdgeEffect extends EdgeEffect {

		public RecyclerView recyclerView;

		public int direction;

		public BouncyEdgeEffect(Context context, RecyclerView recyclerView, int direction) {
			super(context);
			this.recyclerView = recyclerView;
			// The right edge gives -1 and any other direction +1, so pulls past the right edge
			// move items left.
			this.direction = direction == RecyclerView.EdgeEffectFactory.DIRECTION_RIGHT ? -1 : 1;
		}

		@Override
		public void onPull(float deltaDistance) {
			super.onPull(deltaDistance);
			translateChildren(deltaDistance);
		}

		@Override
		public void onPull(float deltaDistance, float displacement) {
			super.onPull(deltaDistance, displacement);
			translateChildren(deltaDistance);
		}

		public final void translateChildren(float deltaDistance) {
			// deltaDistance is a fraction of the width; e.g. width 1000 and delta 0.05 gives 1000
			// × 0.05 × 0.2 = 10 px, or -10 at the right edge.
			float translation = direction * recyclerView.getWidth() * deltaDistance * 0.2f;

			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				InAppPackAdapter.PackHolder holder =
						(InAppPackAdapter.PackHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

				// stop a running spring before moving the view by hand
				holder.bounceAnimator.cancel();

				View itemView = holder.itemView;
				itemView.setTranslationX(itemView.getTranslationX() + translation);
			}
		}

		@Override
		public void onRelease() {
			super.onRelease();
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				InAppPackAdapter.PackHolder holder =
						(InAppPackAdapter.PackHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

				// Each spring animates translationX back to its final position 0.
				holder.bounceAnimator.start();
			}
		}

		@Override
		public void onAbsorb(int velocity) {
			super.onAbsorb(velocity);
			// The fling velocity is halved and signed like the pull; e.g. 2000 at the right edge
			// starts the springs at -1000.
			float velocityInPixels = direction * velocity * 0.5f;
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				InAppPackAdapter.PackHolder holder =
						(InAppPackAdapter.PackHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

				holder.bounceAnimator.setStartVelocity(velocityInPixels).start();
			}
		}
	}

	@NonNull
	@Override
	public EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
		// Each edge gets its own effect, bound to this RecyclerView and its direction.
		return new BouncyEdgeEffect(view.getContext(), view, direction);
	}
}
