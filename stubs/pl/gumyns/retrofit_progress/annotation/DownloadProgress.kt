// A working replacement for retrofit_progress's @DownloadProgress annotation (pl.gumyns
// retrofit-progress). Written here because that library is not served on Maven Central here.
package pl.gumyns.retrofit_progress.annotation

/**
 * Marks the @Header parameter of a Retrofit method that carries the [pl.gumyns.retrofit_progress.ProgressListener]
 * for the download of that call's response.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DownloadProgress
