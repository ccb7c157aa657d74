/*
 * Item overlay that never consumes taps or long presses on its items and never claims confirmed
 * single taps, so the map keeps handling them. Its one addition is to notify an optional listener
 * on each touch event, posted to run later.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OsmOverlay extends ItemizedIconOverlay<OverlayItem> {
	
	private OsmMapListener mMapListener;

	public OsmOverlay(
			List<OverlayItem> pList,
			Drawable pDefaultMarker,
			ResourceProxy pResourceProxy,
			OsmMapListener mapListener) {
		// Both item callbacks return false, so item gestures fall through to other handlers.
		super(pList, pDefaultMarker, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return false;
			}
			
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		}, pResourceProxy);
		
		mMapListener = mapListener;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, final MapView mapView) {
		if (mMapListener != null) {
			// The Handler binds to the calling thread's looper, so the listener runs after the
			// current dispatch instead of inside it. The event still goes to the parent unchanged.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					mMapListener.onOverlayTouchEvent();
				}
			});
		}
		
		return super.onTouchEvent(event, mapView);
	}
	
	public interface OsmMapListener {
		void onOverlayTouchEvent();
	}
}
