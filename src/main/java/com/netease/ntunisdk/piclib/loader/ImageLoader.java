/*
 * Shows media thumbnails in ImageViews. Resource ids, still images and GIFs are handed to Glide
 * with its memory cache skipped and full disk caching. Video thumbnails are made by a
 * LoadBitmapTask that takes a frame in the background and stores it in BitmapCache under the same
 * key that is written into the view's tag (uri plus size type). The tag marks the view's current
 * request, so a task checks it before decoding and again before showing the result, and output for
 * a reused view is dropped. A weak map from view to task lets a repeated request just raise the
 * running task's priority, while a changed request cancels the old task; getLoader lazily builds
 * one shared instance.
 */
package com.netease.ntunisdk.piclib.loader;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.OtherUtils;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ImageLoader {
	private final String TAG = "Image4ShowLoader";
	private static ImageLoader loader;
	/**
	 * Created only on API 28 and later and asks for RGB_565 frames; doInBackground uses it only on
	 * API 30 and later, when it is non-null.
	 */
	private MediaMetadataRetriever.BitmapParams params;
	/**
	 * Weak keys let an entry go once its view is collected; all access goes through the
	 * synchronized helpers below, because tasks remove entries from onDone.
	 */
	private WeakHashMap<ImageView, LoadBitmapTask> taskMap = new WeakHashMap<>();
	public enum SizeType {
		MICRO,
		HALF_SCREEN,
		FULL_SCREEN
	}

	public ImageLoader() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			params = new MediaMetadataRetriever.BitmapParams();
			params.setPreferredConfig(Bitmap.Config.RGB_565);
		}
	}
	public static ImageLoader getLoader() {
		if (loader == null) {
			synchronized (ImageLoader.class) {
				if (loader == null) {
					loader = new ImageLoader();
				}
			}
		}
		return loader;
	}

	private synchronized void addTask(ImageView iv, LoadBitmapTask task) {
		taskMap.put(iv, task);
	}

	private synchronized LoadBitmapTask getTask(ImageView iv) {
		return taskMap.get(iv);
	}

	public synchronized LoadBitmapTask removeTask(ImageView iv) {
		return taskMap.remove(iv);
	}
	/**
	 * 供外部调用的加载图片的入口
	 * @param iv
	 * @param entity
	 * @param sizeType 加载后返回图片的尺寸大小
	 */
	public void loadBitmap(ImageView iv, MediaInfoEntity entity, final SizeType sizeType, boolean supportGif) {
		String tagStr = entity.uri + sizeType.toString();
		// The same key means this view already shows, or is already loading, this item at this
		// size, so nothing is redone; for example, calling twice with the same entity and MICRO
		// loads once.
		if (tagStr.equals(iv.getTag())) {
			return;
		}
		iv.setTag(tagStr);
		if (entity.resId != 0) {
			Glide.with(iv.getContext()).load(entity.resId)
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(iv);
		} else {
			if (entity.mediaType == Constant.MediaType.VIDEO) { //视频
				// On a cache hit the frame is shown at once, and any queued task for the view is
				// cancelled so that it cannot later overwrite this frame.
				Bitmap bitmap = BitmapCache.getBitmapCache(iv.getContext()).get(tagStr);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
					LoadBitmapTask task = removeTask(iv);
					if (task != null) {
						TaskExecutor.removePriorityBlockingQueue(task);
						task.cancel();
					}
					return;
				}
				// Clears the previous item's picture so a reused view shows nothing until the new
				// frame arrives.
				iv.setImageBitmap(null);
				LoadBitmapTask task = getTask(iv);
				boolean isCreate = false;
				if (task != null) {
					if (iv.getTag().equals(task.tag)) { // 如果该view对应的任务依然是当前的，那么只更新任务的优先级，当前的任务将继续执行
						// 如果把新的任务添加进去，那么同一个view上多次提交任务，只有最后一次才能正确的加载到图片，其它任务要么被取消，要么不能加载到正确的内容
						task.priority = System.currentTimeMillis();
					} else { // 任务对应的内容已不同，那么需要取消之前的任务，提交新的任务
						removeTask(iv);
						TaskExecutor.removePriorityBlockingQueue(task);
						task.cancel();
						isCreate = true;
					}
				} else {
					// 没对应的任务，创建新的任务
					isCreate = true;
				}
				if (isCreate) {
					int showSizeWidth = OtherUtils.getShowSize(iv.getContext(), sizeType)[0];
					int showSizeHeight = OtherUtils.getShowSize(iv.getContext(), sizeType)[1];
					LoadBitmapTask newTask = new LoadBitmapTask(iv, entity.uri, showSizeWidth, showSizeHeight, entity, tagStr);
					addTask(iv, newTask);
					// Full-screen frames use the lower-priority lane so that small grid thumbnails
					// are served first.
					if (sizeType == SizeType.FULL_SCREEN) {
						TaskExecutor.execute(TaskExecutor.ExecType.LESS_PRIORITY, newTask);
					} else {
						TaskExecutor.execute(TaskExecutor.ExecType.PRIORITY, newTask);
					}
				}
			} else { //图片
				if (supportGif && entity.mediaType == Constant.MediaType.GIF) {
					Glide.with(iv.getContext()).asGif().load(entity.uri)
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(iv);
				} else {
					Glide.with(iv.getContext()).asBitmap().load(entity.uri)
							.skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(iv);
				}
			}
		}
	}


	public class LoadBitmapTask extends Task<Bitmap> implements Comparable<LoadBitmapTask> {
		long priority;
		WeakReference<ImageView> ivRef;
		Uri uri;
		int showSizeWidth;
		int showSizeHeight;
		String tag;
		MediaInfoEntity entity;
		public LoadBitmapTask(ImageView iv, Uri uri, int showSizeWidth, int showSizeHeight, MediaInfoEntity entity, String tag) {
			priority = System.currentTimeMillis();
			ivRef = new WeakReference<>(iv);
			this.uri = uri;
			this.showSizeWidth = showSizeWidth;
			this.showSizeHeight = showSizeHeight;
			this.tag = tag;
			this.entity = entity;
		}

		@Override
		public Bitmap doInBackground() throws Throwable {
			// The view may have been collected or bound to another item while the task waited in
			// the queue; returning null makes onSuccess do nothing.
			if (ivRef.get() == null
					|| !ivRef.get().getTag().equals(tag)) {
				return null;
			}
			Bitmap bitmap = null;
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(ivRef.get().getContext(), uri);
			String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String orientation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			// A missing metadata value makes parseInt throw, so the task ends before any frame is
			// taken.
			entity.width = Integer.parseInt(width);
			entity.height = Integer.parseInt(height);
			entity.orientation = Integer.parseInt(orientation);
			Log.d(TAG, "orientation: " + entity.orientation + " width " + entity.width + " height " + entity.height);
			// Fits the video's size, with its rotation applied, into the display bounds for the
			// chosen size type.
			int[] realShowWH = OtherUtils.getRealShowWH(showSizeWidth, showSizeHeight, entity.width, entity.height, entity.orientation);
			int realWidth = realShowWH[0];
			int realHeight = realShowWH[1];
			// Three paths by API level: 30+ takes a scaled frame in RGB_565, 27+ takes a scaled
			// frame in the default config, and older levels take a full frame and scale it
			// afterwards; a time of -1 lets the retriever pick a representative frame.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && params != null) {
				bitmap = mmr.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, realWidth, realHeight, params);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				bitmap = mmr.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, realWidth, realHeight);
			} else {
				bitmap = mmr.getFrameAtTime();
				bitmap = OtherUtils.createScaleBitmap(bitmap, realWidth, realHeight);
			}
			mmr.release();
			return bitmap;
		}

		@Override
		public void onSuccess(Bitmap bitmap) {
			if (bitmap == null) return;
			// Checked again because the view can be rebound while the frame is decoding.
			if (ivRef.get() == null
					|| !tag.equals(ivRef.get().getTag())) {
				return;
			}
			ivRef.get().setImageBitmap(bitmap);
			// Cached under the request key, so the next loadBitmap call with the same uri and size
			// hits the cache.
			BitmapCache.getBitmapCache(ivRef.get().getContext()).addBitmap(tag, bitmap);
		}

		@Override
		protected void onDone() {
			super.onDone();
			if (ivRef.get() != null) {
				ImageLoader.this.removeTask(ivRef.get());
			}
		}

		@Override
		public void onFailure(Throwable throwable) {
			if (throwable != null) {
				Log.e(TAG, "throwable: " + throwable.getMessage());
			}

		}

		@Override
		public void onCancel() {
		}

		@Override
		public int compareTo(LoadBitmapTask loadBitmapTask) {
			// The larger priority value, which is the later timestamp, orders first, so a view
			// touched again (its priority is reset to now in loadBitmap) moves ahead of older
			// tasks.
			if (loadBitmapTask.priority < this.priority) {
				return -1;
			} else if (loadBitmapTask.priority == this.priority) {
				return 0;
			} else {
				return 1;
			}
		}

	}
}
