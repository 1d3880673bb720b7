package com.brivanix.kuaiya.ui.activity.recordtool;

import com.brivanix.kuaiya.interfaces.Logger2;

/**
 * Logger2 implementation whose every method does nothing. Use it where a logger is required but no
 * output is wanted.
 */
public class NoOpLogger implements Logger2 {

    @Override
    public void verbose(String format, Object... args) {

    }

    @Override
    public void debug(String format, Object... args) {

    }

    @Override
    public void info(String format, Object... args) {

    }

    @Override
    public void warn(String format, Object... args) {

    }

    @Override
    public void error(String format, Object... args) {

    }

    @Override
    public void fatal(String format, Object... args) {

    }

    @Override
    public void trace(String format, Object... args) {

    }

    @Override
    public void notice(String format, Object... args) {

    }

    @Override
    public void severe(String format, Object... args) {

    }

    @Override
    public void critical(String format, Object... args) {

    }

    @Override
    public void alert(String format, Object... args) {

    }

    @Override
    public void emergency(String format, Object... args) {

    }

    @Override
    public void fine(String format, Object... args) {

    }

    @Override
    public void finer(String format, Object... args) {

    }

    @Override
    public void finest(String format, Object... args) {

    }

    @Override
    public void config(String format, Object... args) {

    }

    /**
     * The level is ignored like the rest of the input.
     */
    @Override
    public void log(int level, String format, Object... args) {

    }

    /**
     * Nothing is buffered, so there is nothing to flush.
     */
    @Override
    public void flush() {

    }

    @Override
    public void audit(String format, Object... args) {

    }

    @Override
    public void event(String format, Object... args) {

    }

    @Override
    public void reset() {

    }

    /**
     * Mode and value are accepted and dropped, so configuring this logger changes nothing.
     */
    @Override
    public void configure(int mode, int value) {

    }

    @Override
    public void metric(String format, Object... args) {

    }
}
