/*
 * Turns the steps of a look download into analytics events. A caller gets a FunctionAction from
 * forCategory, forLook or create, then calls it as the download moves on. onDownloadClicked must
 * come first, since it stamps the start time that the started, completed and available events
 * measure from. onFinished comes last; after it, later events carry the finished flag and errors
 * are no longer reported. The shared NO_OP instance drops every step but still reports timeouts,
 * and the active listener inherits that timeout reporting.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.download;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.network.FunctionAction;

import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDownloadLookEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDownloadTimeoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.DownloadTimeoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;

public final class DownloadLookEventBuilder {
   /**
    * Single shared instance; it keeps no state, so it can be handed to any number of downloads.
    */
   public static final FunctionAction NO_OP = new NoOpListener();

   // Only look categories report download events; everything else only reports timeouts.
   public static FunctionAction forCategory(CategoryType categoryType, MakeupItemMetadata item, YMKDownloadLookEvent.Source source) {
      // For look categories item must be non-null, since its GUID and last-modified time are read;
      // for any other category item is never touched.
      return categoryType != CategoryType.LOOKS && categoryType != CategoryType.COSTUME_LOOKS && categoryType != CategoryType.NATURAL_LOOKS ? NO_OP : forLook(source, item.getGuid(), item.getLastModified());
   }

   /**
    * Each call makes a new listener with its own start time and finished flag, so one instance
    * follows one download.
    */
   public static FunctionAction forLook(YMKDownloadLookEvent.Source source, String lookGuid, long timestamp) {
      return new ActiveDownloadListener(lookGuid, timestamp, source);
   }

   /**
    * The parse listener of a look download the user started from a look panel: the click is
    * reported now, the completed download and the usable look once the template is parsed.
    *
    * @param name the look's name, for the log only
    */
   public static perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader.ParseListener create(
           YMKDownloadLookEvent.Source source, String lookGuid, String name) {
      // Passing 0 as the timestamp means every event from this listener reports a last-modified of
      // 0.
      final FunctionAction action = forLook(source, lookGuid, 0L);
      action.onDownloadClicked();
      // The parse result is ignored. onDownloadStarted is never called, so no START_DOWNLOAD event
      // is sent on this path. onFinished comes after the two events, so both still report finished
      // as false.
      return result -> {
         com.pf.common.utility.Log.d("DownloadLookEventBuilder", "look parsed: " + lookGuid + " " + name);
         action.onDownloadCompleted();
         action.onLookAvailable();
         action.onFinished();
      };
   }

   private static class ActiveDownloadListener extends DownloadLookEventBuilder.NoOpListener {
      private final String lookId;
      private final long lastModified;
      private final YMKDownloadLookEvent.Source source;
      /**
       * Zero until onDownloadClicked runs; the started, completed and available events are skipped
       * while it is zero.
       */
      private long startNanos;
      /**
       * Volatile, so once onFinished sets it, a callback running on another thread sees the new
       * value.
       */
      private volatile boolean finished;

      private ActiveDownloadListener(String lookId, long lastModified, YMKDownloadLookEvent.Source source) {
         this.lookId = lookId;
         this.lastModified = lastModified;
         this.source = source;
      }

      @Override
      public void onDownloadClicked() {
         this.startNanos = System.nanoTime();
         (new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.CLICK_DOWNLOAD, this.source)).setLastModified(this.lastModified).setGuid(this.lookId).setFinished(this.finished).send();
      }

      @Override
      public void onDownloadStarted() {
         // Elapsed time is truncated to whole milliseconds: a gap of 2,500,999,999 ns is reported
         // as 2500.
         if (this.startNanos != 0L) {
            (new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.START_DOWNLOAD, this.source)).setLastModified(this.lastModified).setGuid(this.lookId).setElapsedMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)).setFinished(this.finished).send();
         }
      }

      @Override
      public void onDownloadCompleted() {
         if (this.startNanos != 0L) {
            (new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.COMPLETE_DOWNLOAD, this.source)).setLastModified(this.lastModified).setGuid(this.lookId).setElapsedMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)).setFinished(this.finished).send();
         }
      }

      @Override
      public void onLookAvailable() {
         if (this.startNanos != 0L) {
            (new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.LOOK_AVAILABLE, this.source)).setLastModified(this.lastModified).setGuid(this.lookId).setElapsedMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)).setFinished(this.finished).send();
         }
      }

      @Override
      public void onFinished() {
         this.finished = true;
      }

      @Override
      public void onError(Throwable e) {
         // Once onFinished has run, errors are swallowed; otherwise the failure event always
         // reports finished as false.
         if (!this.finished) {
            (new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.FAIL_DOWNLOAD, this.source)).setLastModified(this.lastModified).setGuid(this.lookId).setFinished(this.finished).send();
         }

      }
   }

   private static class NoOpListener implements FunctionAction {
      @Override
      public void onDownloadClicked() {
      }

      @Override
      public void onDownloadStarted() {
      }

      @Override
      public void onDownloadCompleted() {
      }

      @Override
      public void onLookAvailable() {
      }

      @Override
      public void onFinished() {
      }

      @Override
      public void onError(Throwable e) {
      }

      /**
       * Sends two timeout events per call, one of each type, for both the no-op and the active
       * listeners.
       */
      @Override
      public void onTimeout(MultiPartTaskManager.Task task) {
         (new YMKDownloadTimeoutEvent.Builder(task)).send();
         (new DownloadTimeoutEvent.TimeoutRequest(task)).send();
      }
   }
}
