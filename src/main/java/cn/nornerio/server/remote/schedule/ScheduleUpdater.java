package cn.nornerio.server.remote.schedule;

/**
 * RestScheduleUpdater sends both values as form fields named appUuid and schedule.
 */
public interface ScheduleUpdater {

  /**
   * 更新应用的进度
   *
   * @param appUuid  应用标识
   * @param schedule 进度
   */
  void updateAppSchedule(String appUuid, int schedule);
}
