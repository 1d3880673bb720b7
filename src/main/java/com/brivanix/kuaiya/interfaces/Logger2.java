package com.brivanix.kuaiya.interfaces;

/**
 * Every logging method takes a message plus varargs. How the args are applied is left to the
 * implementation.
 */
public interface Logger2 {

  /**
   * The detail and summary thresholds are set separately.
   */
  public void setLevels(int detailLevel, int summaryLevel);
  /**
   * Takes its level explicitly, unlike the named methods.
   */
  public void log(int summaryLevel, String message, Object... args);

  public void verbose(String message, Object... args);

  public void debug(String message, Object... args);

  public void info(String message, Object... args);

  public void warn(String message, Object... args);

  public void error(String message, Object... args);

  public void fatal(String message, Object... args);

  public void trace(String message, Object... args);

  public void notice(String message, Object... args);

  public void alert(String message, Object... args);

  public void emergency(String message, Object... args);

  public void critical(String message, Object... args);

  public void report(String message, Object... args);

  public void track(String message, Object... args);

  public void audit(String message, Object... args);

  public void stats(String message, Object... args);

  public void metric(String message, Object... args);

  public void event(String message, Object... args);

  public void status(String message, Object... args);

  public void misc(String message, Object... args);

  /**
   * flush and clear are separate operations.
   */
  public void flush();

  public void clear();
}
