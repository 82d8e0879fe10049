/*
 * Checks RepeatableAnnotations against fake classes from classWith, which show a chosen list of
 * annotation ids to the visitor and then signal the end.
 */
package app.annotations

import G1.b_2
import h1.Y_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import q1.y_2
import q1.z_2
import z1.p_2

class RepeatableAnnotationsTest {
    // A class, as a caller hands it in, that shows these annotation ids to the visitor.
    private fun classWith(vararg ids: b_2) = object : p_2 {
        override fun c(visitor: p_2.c_2, cached: ByteArray?) {
            // The source object is empty and what visitor.c returns is dropped; cached is never
            // read.
            ids.forEach { visitor.c(it, object : Y_2 {}) }
            visitor.a()
        }
    }

    @Test
    fun hasRepeatableAnnotationOnlyForTheRepeatableId() {
        // True needs the id from y_2.a.a(); both ids in the false case belong to
        // repeatableAnnotations, so being in that set is not enough.
        assertTrue(RepeatableAnnotations.hasRepeatableAnnotation(classWith(b_2.m(z_2.a), y_2.a.a())))
        assertFalse(RepeatableAnnotations.hasRepeatableAnnotation(classWith(b_2.m(z_2.a), b_2.m(z_2.k))))
        assertFalse(RepeatableAnnotations.hasRepeatableAnnotation(classWith()))
    }

    @Test
    fun repeatableAnnotationsHoldsTheSixIds() {
        assertEquals(
            setOf(z_2.a, z_2.k, z_2.l, z_2.d, z_2.f, z_2.i).map { b_2.m(it) }.toSet(),
            RepeatableAnnotations.repeatableAnnotations
        )
        assertEquals(6, RepeatableAnnotations.repeatableAnnotations.size)
    }
}
