/*
 * Queues thumbnail loads for list cells and runs them one at a time on a single background thread,
 * started when the class is first initialized. Creating a request puts it on the shared static
 * queue, and the loader takes requests in order. A thumbnail is loaded and rotated only when there
 * is no view or `cell.isBound()` is true. If a view is present, the result is posted to the main
 * looper, which sets the bitmap and tag and fades the image in. When the cell is no longer bound,
 * the bitmap is cleared instead of shown.
 */
package com.ixsatra.app.utils;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.ixsatra.app.ui.foundation.cell.Cell;

import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailRequest
{
    private Cell cell;
    private ContentResolver resolver;
    private Thumbnail thumbnail;
    private ImageView view;

    /**
     * Unbounded and shared by every request, so `offer` never blocks the caller, while `take`
     * parks the loader thread until work arrives.
     */
    private static LinkedBlockingQueue<ThumbnailRequest> queue = new LinkedBlockingQueue<ThumbnailRequest>();

    /**
     * Runs once, at class initialization, so the loader thread is waiting before the first
     * constructor enqueues anything.
     */
    static
    {
        // Start Loader Thread
        Thread thread = new Thread(new ThumbnailLoader(), "ThumbnailFetcher");
        thread.start();
    }

    private static class ThumbnailLoader implements Runnable
    {
        @Override
        public void run()
        {
            // Bound to the main looper so that view changes are posted to the UI thread instead of
            // made on this worker thread.
            Handler handler = new Handler(Looper.getMainLooper());

            try
            {
                while (true)
                {
                    final ThumbnailRequest request = queue.take();

                    // A request without a view is loaded whatever the cell's state; `request.cell`
                    // is only consulted when a view is present.
                    if (request.view == null || request.cell.isBound())
                    {
                        request.thumbnail.loadThumbnail(request.resolver);
                    }
                    else
                    {
                        // Cell in question doesn't need this thumbnail (cell has been rebound),
                        // don't load it
                        //
                        request.thumbnail.bitmap = null;
                    }

                    // Checks binding again after the load, because the cell can be rebound while
                    // loading runs; a load that left `bitmap` null is also skipped here.
                    if (request.thumbnail.bitmap != null && (request.view == null || request.cell.isBound()))
                    {
                        request.thumbnail.applyRotation();
                    }
                    else
                    {
                        request.thumbnail.bitmap = null;
                        // Moves on to the next request, so nothing is posted for this one.
                        continue;
                    }

                    if (request.view != null)
                    {
                        // The cell may have been rebound while the thumbnail was rotated
                        if (request.cell.isBound())
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ImageView view = request.view;

                                    view.setTag(request.thumbnail.imageId);
                                    view.setImageBitmap(request.thumbnail.bitmap);

                                    // Fades the view from fully transparent to opaque over 300 ms.
                                    AlphaAnimation alphaEffect = new AlphaAnimation(0, 1);
                                    alphaEffect.setDuration(300);

                                    view.startAnimation(alphaEffect);
                                }
                            });
                        }
                        else
                        {
                            request.thumbnail.bitmap = null;
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // ignore;
            }
        }
    }

    /**
     * The request enqueues itself last, after all fields are set, because the loader thread may
     * take it immediately.
     */
    public ThumbnailRequest(Cell cell, ContentResolver resolver, ImageView view, Thumbnail thumbnail)
    {
        this.cell = cell;
        this.resolver = resolver;
        this.thumbnail = thumbnail;
        this.view = view;

        queue.offer(this);
    }
}
