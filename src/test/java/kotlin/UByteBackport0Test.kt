package kotlin

import org.junit.Assert.assertEquals
import org.junit.Test

class UByteBackport0Test {
    @Test fun combinesHashesWithThirtyOne() {
        assertEquals(31, UByteBackport0.combineLongHashes(0L, 1L, 0L))
    }

    @Test fun buildsRecordStringsFromTheAttributeNames() {
        assertEquals("Pair[first=1, second=x]", UByteBackport0.buildRecordString(arrayOf(1, "x", "extra"), Pair::class.java, "first;second;"))
        assertEquals("Pair[]", UByteBackport0.buildRecordString(emptyArray(), Pair::class.java, ""))
    }
}
