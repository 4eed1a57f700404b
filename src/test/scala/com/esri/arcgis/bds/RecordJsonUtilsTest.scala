package com.esri.arcgis.bds

import org.junit.Assert._
import org.junit.Test

class RecordJsonUtilsTest {

  @Test
  def replaceIdValues(): Unit = {
    // every field of the name is replaced, nested ones too; a missing one is not added
    val record = """{"objectid":1,"globalid":"{OLD}","nested":{"objectid":2},"name":"n"}"""
    assertEquals("""{"objectid":7,"globalid":"{NEW}","nested":{"objectid":7},"name":"n"}""",
      RecordJsonUtils.replaceIdValues(record, "objectid", 7, "globalid", "{NEW}"))
    assertEquals("""{"objectid":7,"globalid":null,"nested":{"objectid":7},"name":"n"}""",
      RecordJsonUtils.replaceIdValues(record, "objectid", 7, "globalid", null))
    assertEquals("""{"name":"n"}""", RecordJsonUtils.replaceIdValues("""{"name":"n"}""", "objectid", 7, "globalid", "{NEW}"))

    // the text-only variants replace the first value in place
    assertEquals("""{"oid":9,"x":1}""", RecordJsonUtils.replaceObjectIdValueSimple("""{"oid":5,"x":1}""", "oid", 9))
    assertEquals("""{"x":1,"gid":"{B}"}""", RecordJsonUtils.replaceGlobalIdValueSimple("""{"x":1,"gid":"{A}"}""", "gid", "{B}"))
    assertEquals("""{"x":1}""", RecordJsonUtils.replaceObjectIdValueSimple("""{"x":1}""", "oid", 9))
    // only the field of that very name, and the brace closing its object stays
    assertEquals("""{"oidx":1,"n":{"oid":9},"x":2}""", RecordJsonUtils.replaceObjectIdValueSimple("""{"oidx":1,"n":{"oid":5},"x":2}""", "oid", 9))
    assertEquals("""{"n":{"gid":"{B}"},"x":2}""", RecordJsonUtils.replaceGlobalIdValueSimple("""{"n":{"gid":"{A}"},"x":2}""", "gid", "{B}"))
  }
}
