/*
 * combineLongHashes(0, 1, 0) must yield 31, as in (0·31+1)·31+0. buildRecordString pairs values
 * with the semicolon-separated names and ignores values beyond them.
 */
package kotlin

import org.junit.Assert.assertEquals
import org.junit.Test

class RecordMethodsBackportTest {
    @Test fun combinesHashesWithThirtyOne() {
        assertEquals(31, RecordMethodsBackport.combineLongHashes(0L, 1L, 0L))
    }

    @Test fun buildsRecordStringsFromTheAttributeNames() {
        assertEquals("Pair[first=1, second=x]", RecordMethodsBackport.buildRecordString(arrayOf(1, "x", "extra"), Pair::class.java, "first;second;"))
        assertEquals("Pair[]", RecordMethodsBackport.buildRecordString(emptyArray(), Pair::class.java, ""))
    }
}
