/*
 * Severity levels ordered from least to most severe; loggers compare them by ordinal.
 */
package com.av.base.log;

public enum Level {
  ALL,
  TRACE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  FATAL;
}
