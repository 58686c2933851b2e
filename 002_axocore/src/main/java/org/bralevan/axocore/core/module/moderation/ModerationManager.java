/*
 * Owns the moderation service and a repeating timer that calls its tickExpirations. Constructing
 * the manager loads the service data and starts the timer at once. reload cancels the old timer
 * before it reloads the data and starts a new one, and shutdown only cancels the timer.
 */
package org.bralevan.axocore.core.module.moderation;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.util.SchedulerUtil;

public final class ModerationManager {
   private final AxoCore plugin;
   private final ModerationService moderationService;
   /**
    * This field is null whenever no timer is running.
    */
   private SchedulerUtil.CancellableTask expirationTask;

   public ModerationManager(AxoCore plugin) {
      this.plugin = plugin;
      this.moderationService = new ModerationService(plugin);
      this.init();
   }

   public void init() {
      this.moderationService.loadData();
      this.startExpirationTask();
   }

   public ModerationService service() {
      return this.moderationService;
   }

   public void reload() {
      // Cancelling first keeps two timers from ticking the same service at the same time.
      if (this.expirationTask != null) {
         this.expirationTask.cancel();
         this.expirationTask = null;
      }

      this.moderationService.loadData();
      this.startExpirationTask();
   }

   public void shutdown() {
      if (this.expirationTask != null) {
         this.expirationTask.cancel();
         this.expirationTask = null;
      }
   }

   private void startExpirationTask() {
      // The first run comes after a delay of 20, and later runs repeat every 20, in the
      // scheduler's time units.
      this.expirationTask = this.plugin.scheduler().runTimer(this.moderationService::tickExpirations, 20L, 20L);
   }
}
