/*
 * The outcomes a check can end with: passed, failed, or stopped.
 */
package ralmeLor.progress

enum class CheckResult { Success, Error, Stopped }
