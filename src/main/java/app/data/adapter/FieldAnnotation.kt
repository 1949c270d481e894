/*
 * Runtime field marker that makes FieldAnnotationFilter tell Gson to skip fields.
 */
package app.data.adapter

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldAnnotation
