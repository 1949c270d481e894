package app.data.adapter

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

class FieldAnnotationFilter : ExclusionStrategy {

    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false //we are not excluding any classes
    }

    /**
     * we want to exclude(skip) a field only if it is annotated by the annotation we have
     */
    override fun shouldSkipField(f: FieldAttributes): Boolean {
        // Annotated fields are left out of Gson output and input; every other field is kept.
        return f.getAnnotation(FieldAnnotation::class.java) != null
    }
}
