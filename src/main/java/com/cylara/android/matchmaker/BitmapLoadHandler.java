/*
 * Runs on a background looper and loads one CachedBitmap per message with what 1. It decodes a
 * still-fresh cache file or a local file; otherwise it downloads the URL into the cache file and
 * decodes that, then optionally crops the result into a circle. Whatever happens, the same
 * CachedBitmap is posted back to BitmapCache.mainHandler as what 2, with arg1 holding the download
 * time in epoch seconds, or 0 when nothing was downloaded. A message with what 0 clears
 * BitmapCache.loaderHandler and quits the current thread's looper.
 */
package com.cylara.android.matchmaker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

final class BitmapLoadHandler extends Handler {


    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                CachedBitmap cachedBitmap = (CachedBitmap) msg.obj;
                // The sender must pass a CachedBitmap that has no bitmap yet and has loading set;
                // either violation throws an AssertionError instead of loading.
                if (cachedBitmap.bitmap != null) {
                    throw new AssertionError("bmp already loaded!");
                }
                if (!cachedBitmap.loading) {
                    throw new AssertionError("loading not set!");
                }
                // Stays 0 unless a download completes; the main handler receives it as arg1.
                int downloadTime = 0;
                // A canceled request skips all loading but still falls through to the reply below.
                if (!cachedBitmap.canceled) {
                    // For file: URLs, filePath is the file that is read, and nothing is ever
                    // downloaded or deleted.
                    boolean isFile = cachedBitmap.url.startsWith("file:");
                    File outFile = new File(cachedBitmap.filePath);
                    HttpURLConnection conn = null;
                    try {
                        // local files and cached files younger than four weeks are loaded before downloading
                        if (outFile.exists() && (isFile || (System.currentTimeMillis() / 1000L) - cachedBitmap.lastAccessTime < (long) 28*24*60*60) && !cachedBitmap.forceReload) {
                            // lastAccessTime is compared in seconds against 2,419,200, so a file
                            // last accessed 30 days (2,592,000 s) ago is fetched again; a null
                            // decode result lets a non-file URL fall through to the download.
                            BitmapCache.decodeBitmap(cachedBitmap);
                            if (cachedBitmap.bitmap == null) {
                                ApiClient.logDebug("download " + cachedBitmap.url + " failed bmpload");
                            }
                        }
                        // forceReload also lands here, since it skipped the cached file above.
                        if (cachedBitmap.bitmap == null && cachedBitmap.url != null && !isFile) {
                            URL downloadUrl = new URL(cachedBitmap.url);
                            // cycle is pre-incremented from 0, so at most 9 requests are made; if
                            // every answer is a 3xx, the loop ends with a 3xx code, which fails
                            // the HTTP_OK check and is logged.
                            int cycle = 0;
                            int code = 0;
                            // redirects are followed by hand
                            while (++cycle < 10) {
                                conn = (HttpURLConnection) downloadUrl.openConnection();
                                conn.setInstanceFollowRedirects(false);
                                conn.setUseCaches(true);
                                // An uncompressed body is requested, but a gzip Content-Encoding
                                // is still handled below.
                                conn.setRequestProperty("Accept-Encoding", "identity");
                                conn.setConnectTimeout(15000);
                                conn.setReadTimeout(20000);

                                code = ApiClient.getResponseCode(conn);
                                if(code / 100 == 3) {
                                    // A relative Location is resolved against the URL that answered.
                                    downloadUrl = new URL(downloadUrl, conn.getHeaderField("Location"));
                                    // Each redirect's connection is closed before the next one
                                    // opens; the final connection stays in conn for reading and is
                                    // closed after the try.
                                    ApiClient.disconnectQuietly(conn);
                                } else {
                                    break;
                                }
                            }
                            if (code == HttpURLConnection.HTTP_OK){
                                InputStream readerStream = conn.getInputStream();
                                String contentEncoding = conn.getHeaderField("Content-Encoding");
                                final InputStream bodyStream;
                                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                                    bodyStream = new GZIPInputStream(readerStream);
                                } else {
                                    bodyStream = readerStream;
                                    // In this branch bodyStream and readerStream are the same stream.
                                    // Nulling readerStream keeps it from being closed a second
                                    // time below.
                                    readerStream = null;
                                }
                                boolean ok = false;
                                if (bodyStream != null) {
                                    // The old cache file is removed and recreated so the new body
                                    // never mixes with stale content; if createNewFile fails, ok
                                    // stays false and this is logged as a stream error.
                                    outFile.delete();
                                    if (outFile.createNewFile()) {
                                        FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                                        ok = ApiClient.copyStream(bodyStream, fileOutputStream);
                                        fileOutputStream.close();
                                    }
                                    bodyStream.close();
                                }
                                if (readerStream != null) {
                                    readerStream.close();
                                }
                                if (ok) {
                                    downloadTime = (int) (System.currentTimeMillis() / 1000L);
                                    // With forceReload the file is refreshed on disk but not
                                    // decoded, so bitmap stays null, the cleanup below keeps the
                                    // file, and the reply carries only the new downloadTime.
                                    if (!cachedBitmap.forceReload) {
                                        BitmapCache.decodeBitmap(cachedBitmap);
                                        if (cachedBitmap.bitmap == null) {
                                            ApiClient.logDebug("download " + cachedBitmap.url + " failed bmpload");
                                        }
                                    }
                                } else {
                                    ApiClient.logDebug("download " + cachedBitmap.url + " download stream error");
                                }
                            } else {
                                ApiClient.logDebug("download " + cachedBitmap.url + " got http " + code);
                            }
                        }
                    } catch (Exception exState) {
                        // Every exception, including decode failures and bad redirect URLs, is
                        // only logged, so a failed load still reaches the cleanup and the reply.
                        if (exState instanceof SocketTimeoutException) {
                            ApiClient.logDebug("load/download SocketTimeoutException " + cachedBitmap.url);
                        } else {
                            ApiClient.logDebug("load/download exception " + exState.getMessage() + " " + cachedBitmap.url);
                            exState.printStackTrace();
                        }
                    }
                    ApiClient.disconnectQuietly(conn);

                    // A failed non-file load removes the cache file so later requests do not
                    // decode it again; local files and forceReload downloads are kept.
                    if (cachedBitmap.bitmap == null) {
                        if (!isFile && !cachedBitmap.forceReload && outFile.exists()) {
                            outFile.delete();
                        }
                    } else if (cachedBitmap.reqWidth != 0) {
                        // crop to a centered circle, optionally with a border
                        int cx = cachedBitmap.bitmap.getWidth();
                        int cy = cachedBitmap.bitmap.getHeight();

                        int cz = Math.min(cx, cy);
                        // A reqWidth of -1 uses the shorter side: a 300x200 bitmap gives cz = 200
                        // and a 200x200 result, while a reqWidth of 96 gives 96x96.
                        int side = cachedBitmap.reqWidth == -1 ? cz : cachedBitmap.reqWidth;

                        Bitmap transformedBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                        // rectSrc is the centered cz-by-cz square; for 300x200 it is
                        // (50,0)-(250,200).
                        RectF rectSrc = new RectF((cx - cz) / 2, (cy - cz) / 2,(cx - cz) / 2 + cz, cz + (cy - cz) / 2);
                        RectF rectClip = new RectF(rectSrc);
                        Matrix transformMatrix = new Matrix();
                        // The first mapping only serves to turn rectClip into the output bounds,
                        // (0,0)-(side,side).
                        transformMatrix.setRectToRect(rectSrc, new RectF(0, 0, transformedBitmap.getWidth(), transformedBitmap.getHeight()), Matrix.ScaleToFit.CENTER);
                        transformMatrix.mapRect(rectClip);
                        // reqHeight acts as the border colour and reqScale as its width; when both
                        // are set, the circle shrinks by reqScale on each side, so side 96 with
                        // reqScale 4 gives a clip of (4,4)-(92,92).
                        if (cachedBitmap.reqHeight!=0&&cachedBitmap.reqScale>0) rectClip.inset(cachedBitmap.reqScale,cachedBitmap.reqScale);
                        // The matrix is rebuilt so the source square fills exactly the possibly
                        // shrunken clip that the shader paints.
                        transformMatrix.setRectToRect(rectSrc, rectClip, Matrix.ScaleToFit.FILL);

                        BitmapShader bitmapShader = new BitmapShader(cachedBitmap.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        bitmapShader.setLocalMatrix(transformMatrix);

                        Canvas canvas = new Canvas(transformedBitmap);
                        Paint circlePaint = new Paint();
                        circlePaint.setStyle(Paint.Style.FILL);
                        circlePaint.setAntiAlias(true);
                        circlePaint.setShader(bitmapShader);
                        canvas.drawOval(rectClip, circlePaint);
                        if (cachedBitmap.reqHeight!=0&&cachedBitmap.reqScale>0) {
                            Paint linePaint = new Paint();
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setAntiAlias(true);
                            linePaint.setColor(cachedBitmap.reqHeight);
                            linePaint.setStrokeWidth(cachedBitmap.reqScale);
                            // Growing the clip by half the stroke centres the stroke in the gap:
                            // (4,4)-(92,92) becomes (2,2)-(94,94), and a width-4 stroke then
                            // covers 0 to 4 on each edge.
                            rectClip.inset( - cachedBitmap.reqScale/2, - cachedBitmap.reqScale/2);
                            canvas.drawOval(rectClip, linePaint);
                        }
                        ApiClient.setBitmapHasAlpha(transformedBitmap);

                        // Once the circular copy is drawn, the full decoded bitmap is recycled and
                        // only the copy is kept.
                        cachedBitmap.bitmap.recycle();
                        cachedBitmap.bitmap = transformedBitmap;
                    }
                }

                Message message = new Message();
                message.what = 2;
                message.obj = cachedBitmap;
                message.arg1 = downloadTime;
                BitmapCache.mainHandler.sendMessage(message);
                break;
            case 0:
                // The shared reference is cleared before the loop stops, so BitmapCache no longer
                // points at this handler.
                BitmapCache.loaderHandler = null;
                Looper.myLooper().quit();
                break;
        }
    }
}
