/*
 * Converts between the app's JSON records and three file forms: a fixed six-column CSV, vCard or
 * iCalendar text, and raw text for memos. read and write first check the suffix against the kind,
 * then send the data to the CSV path or the interchange path, and memos skip both by using one
 * text field. Records that are read are built by record, which holds a fields map of strings, an
 * extras map of hex strings, a category and private and archived flags. The CSV path carries
 * extras across as Base64. The interchange path keeps only the fields it maps and rejects repeats,
 * alarms, named time zones and events that span several days.
 */
package com.rm.frond

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal object SyncFiles {
  /**
   * readCsv requires the first row to equal this list exactly, and every data row must have these
   * six columns in this order.
   */
  private val header = listOf("kind", "category", "private", "archived", "fields", "extras")
  private val dateFormat = DateTimeFormatter.BASIC_ISO_DATE
  private val clockFormat = DateTimeFormatter.ofPattern("HH:mm")
  /**
   * The STRICT resolver with uuuu rejects impossible dates such as 20230230T100000 instead of
   * adjusting them.
   */
  private val dateTimeFormat =
    DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss").withResolverStyle(ResolverStyle.STRICT)
  /**
   * Formats instants in UTC with a trailing Z; DTSTAMP and task COMPLETED values use it.
   */
  private val stampFormat =
    DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
  /**
   * A phone's position in this list is the numeric label stored in phoneLabelN. readInterchange
   * produces labels 0, 1, 2, 6 and 7 for TEL and 4 for EMAIL, and writeInterchange looks each
   * label up here.
   */
  private val phones =
    listOf("TEL;TYPE=work", "TEL;TYPE=home", "TEL;TYPE=fax", "TEL", "EMAIL", "TEL;TYPE=main-number", "TEL;TYPE=pager", "TEL;TYPE=cell")
  private val addressFields = listOf("street", "city", "state", "postalCode", "country")
  /**
   * Maps vCard property names to field keys, and the iteration order also sets the order in which
   * these properties are written.
   */
  private val contactFields = mapOf("ORG" to "company", "TITLE" to "title", "NOTE" to "note", "URL" to "webpage", "BDAY" to "birthday")
  private val eventFields = mapOf("SUMMARY" to "summary", "DESCRIPTION" to "note", "LOCATION" to "location")

  fun extension(kind: SyncKind): String =
    when (kind) {
      SyncKind.CONTACTS -> "vcf"
      SyncKind.CALENDAR, SyncKind.TASKS -> "ics"
      SyncKind.MEMOS -> "txt"
    }

  /**
   * Only the text after the last dot counts, compared in lower case, so a name with no dot gives
   * an empty extension and fails the check. A memo's whole text becomes the text field of a single
   * record.
   */
  fun read(name: String, kind: SyncKind, text: String): JSONArray {
    val extension = name.substringAfterLast('.', "").lowercase()
    require(extension == "csv" || extension == extension(kind)) { "Choose a file for this kind of record." }
    if (extension == "csv") return readCsv(kind, text)
    if (kind == SyncKind.MEMOS) {
      return JSONArray().put(record(JSONObject().put("text", text)))
    }
    return readInterchange(kind, text)
  }

  /**
   * Text output for memos needs exactly one record, because the result is that record's text field
   * returned verbatim.
   */
  fun write(suffix: String, kind: SyncKind, records: List<JSONObject>): String {
    require(suffix == "csv" || suffix == extension(kind)) { "Choose a file for this kind of record." }
    if (suffix == "csv") return writeCsv(kind, records)
    if (kind == SyncKind.MEMOS) {
      require(records.size == 1) { "Select one memo to save as text." }
      return records.single().getJSONObject("fields").optString("text")
    }
    return writeInterchange(kind, records)
  }

  private fun record(
    fields: JSONObject = JSONObject(),
    extras: JSONObject = JSONObject(),
    category: String = "",
    secret: Boolean = false,
    archived: Boolean = false,
  ): JSONObject =
    JSONObject()
      .put("fields", fields)
      .put("extras", extras)
      .put("category", category)
      .put("private", secret)
      .put("archived", archived)

  private fun readCsv(kind: SyncKind, text: String): JSONArray {
    val rows = csvRows(text)
    // An empty input yields no rows, so firstOrNull is null and the header check fails.
    require(rows.firstOrNull() == header) { "Choose a Frond CSV file." }
    return JSONArray().apply {
      rows.drop(1).forEach { row ->
        require(row.size == header.size && row[0] == kind.wire) {
          "The CSV contains an invalid record or a different kind of record."
        }
        // Field values must all be strings. Extras values are Base64 decoded into lowercase hex,
        // so AQL/ decodes to the bytes 01 02 FF and is stored as "0102ff".
        val fields = JSONObject(row[4]).apply {
          keys().asSequence().forEach { key -> require(get(key) is String) { "Invalid record in CSV." } }
        }
        val encodedExtras = JSONObject(row[5])
        val extras = JSONObject()
        encodedExtras.keys().forEach { key ->
          require(encodedExtras.get(key) is String) { "Invalid record data in CSV." }
          val value = Base64.getDecoder().decode(encodedExtras.getString(key))
          // and(255) turns signed bytes into 0..255 so each byte prints as exactly two hex digits.
          extras.put(key, value.joinToString("") { it.toInt().and(255).toString(16).padStart(2, '0') })
        }
        // Private and archived are true only for the exact text "1".
        put(record(fields, extras, row[1], row[2] == "1", row[3] == "1"))
      }
    }
  }

  /**
   * Reverses readCsv: hex extras become Base64, every column is wrapped in double quotes with any
   * inner quotes doubled, and rows end in CRLF.
   */
  private fun writeCsv(kind: SyncKind, records: List<JSONObject>): String =
    buildString {
      append(header.joinToString(",")).append("\r\n")
      records.forEach { item ->
        val extras = item.optJSONObject("extras") ?: JSONObject()
        val encodedExtras = JSONObject().apply {
          extras.keys().forEach { key ->
            val value = extras.getString(key)
            // Hex with an odd length is rejected, and a pair that isn't hex makes toInt(16) throw
            // NumberFormatException.
            require(value.length % 2 == 0) { "Invalid record data." }
            val bytes = ByteArray(value.length / 2) { index -> value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
            put(key, Base64.getEncoder().encodeToString(bytes))
          }
        }
        // getJSONObject throws when a record has no fields object, while a missing category or
        // flag becomes an empty string or 0.
        arrayOf(kind.wire, item.optString("category"), if (item.optBoolean("private")) "1" else "0", if (item.optBoolean("archived")) "1" else "0", item.getJSONObject("fields").toString(), encodedExtras.toString())
          .joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" }
          .also { append(it).append("\r\n") }
      }
    }

  /**
   * quoted is true inside a quoted field, and closed records that a closing quote was just read,
   * so only a delimiter may follow it. A doubled quote inside quotes gives one literal quote, and
   * line breaks inside quotes stay in the field. CR, LF and CRLF all end a row, and a quote may
   * open a field only while that field is still empty.
   */
  private fun csvRows(text: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var closed = false
    var index = 0
    while (index < text.length) {
      val char = text[index++]
      if (quoted) when (char) {
        '"' -> if (text.getOrNull(index) == '"') {
          field.append('"')
          index++
        } else {
          quoted = false
          closed = true
        }
        else -> field.append(char)
      } else when (char) {
        ',', '\r', '\n' -> {
          row.add(field.toString())
          field.clear()
          closed = false
          if (char == ',') continue
          rows.add(row)
          row = mutableListOf()
          if (char == '\r' && text.getOrNull(index) == '\n') index++
        }
        else -> {
          require(!closed && (char != '"' || field.isEmpty())) { "Invalid quoted CSV field." }
          if (char == '"') {
            quoted = true
            continue
          }
          field.append(char)
        }
      }
    }
    require(!quoted) { "Invalid quoted CSV field." }
    // A last row with no line ending is still added, and closed also keeps a lone empty quoted
    // field, such as "" at the very end.
    if (closed || row.isNotEmpty() || field.isNotEmpty()) rows.add(row + field.toString())
    return rows
  }

  /**
   * Backslashes are escaped first so that the escapes added afterwards aren't doubled. Any CR, LF
   * or CRLF becomes the two characters \n.
   */
  private fun escape(value: String): String =
    value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\\n")

  /**
   * Undoes escape: a backslash makes the next character literal, with n or N becoming a newline,
   * and an unescaped delimiter starts a new part. Without a delimiter there is always exactly one
   * part, so a\;b becomes a;b. A lone backslash at the end is kept.
   */
  private fun split(value: String, delimiter: Char? = null): List<String> {
    val parts = mutableListOf<String>()
    val part = StringBuilder()
    var escaped = false
    value.forEach { char ->
      when {
        escaped -> {
          part.append(if (char == 'N' || char == 'n') '\n' else char)
          escaped = false
        }
        char == '\\' -> escaped = true
        delimiter != null && char == delimiter -> {
          parts.add(part.toString())
          part.clear()
        }
        else -> part.append(char)
      }
    }
    if (escaped) part.append('\\')
    parts.add(part.toString())
    return parts
  }

  private fun component(kind: SyncKind): String =
    when (kind) {
      SyncKind.CONTACTS -> "VCARD"
      SyncKind.CALENDAR -> "VEVENT"
      SyncKind.TASKS -> "VTODO"
      SyncKind.MEMOS -> error("Memos are plain text.")
    }

  /**
   * An 8-character value is a plain date with an empty clock. Any other value must match
   * uuuuMMddTHHmmss, and a trailing Z shifts it from UTC to the device zone, so 20240101T230000Z
   * read in a UTC+2 zone gives 2024-01-02 and 01:00. HH:mm drops the seconds.
   */
  private fun dateTime(value: String, parameter: String): Pair<LocalDate, String> {
    require(!parameter.contains(";TZID=", true)) { "Calendar files with named time zones aren't supported yet." }
    if (value.length == 8) return LocalDate.parse(value, dateFormat) to ""
    val utc = value.endsWith("Z")
    var time = LocalDateTime.parse(value.removeSuffix("Z"), dateTimeFormat)
    if (utc) time = time.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
    return time.toLocalDate() to time.format(clockFormat)
  }

  /**
   * Unfolds continuation lines that start with a space or tab, then walks the properties with a
   * stack of BEGIN types. Per-record state is reset when the target component begins and is
   * emitted when it ends. Properties read while any other type is on top of the stack are ignored.
   */
  private fun readInterchange(kind: SyncKind, text: String): JSONArray {
    val component = component(kind)
    val contacts = kind == SyncKind.CONTACTS
    val lines = mutableListOf<StringBuilder>()
    text.lineSequence().filter(String::isNotEmpty).forEach { line ->
      if ((line[0] == ' ' || line[0] == '\t') && lines.isNotEmpty()) lines.last().append(line.substring(1))
      else lines.add(StringBuilder(line))
    }
    val records = JSONArray()
    val stack = ArrayDeque<String>()
    var fields = JSONObject()
    var category = ""
    var secret = false
    var lastName = ""
    var phoneCount = 0
    var addressCount = 0
    var end: LocalDate? = null
    lines.forEach { unfolded ->
      val colon = unfolded.indexOf(":")
      require(colon > 0) { "Invalid contact or calendar line." }
      val property = unfolded.substring(0, colon)
      // Drops everything from the first semicolon onward and any group prefix before a dot, so
      // item1.TEL;TYPE=cell gives TEL.
      val name = property.substringBefore(';').substringAfterLast('.').uppercase()
      val value = unfolded.substring(colon + 1)
      // parameters holds the whole value, unescaped and unsplit, while property keeps the
      // parameter text.
      val parameters = split(value).single()
      when {
        name == "BEGIN" -> {
          val type = parameters.uppercase()
          // A VALARM is rejected only when it sits directly inside the target component.
          require(type != "VALARM" || stack.lastOrNull() != component) { "Calendar files with alarms aren't supported yet." }
          stack.addLast(type)
          if (type == component) {
            fields = JSONObject()
            category = ""
            secret = false
            lastName = ""
            phoneCount = 0
            addressCount = 0
            end = null
          }
        }
        name == "END" -> {
          val type = parameters.uppercase()
          // An END must match the innermost open BEGIN.
          require(stack.removeLastOrNull() == type) { "Invalid contact or calendar file." }
          if (type == component) {
            // The local lastName holds the FN text, so a contact with neither name part gets its
            // formatted name as firstName.
            if (contacts && fields.optString("firstName").isEmpty() && fields.optString("lastName").isEmpty()) fields.put("firstName", lastName)
            if (kind == SyncKind.CALENDAR) {
              // An event without DTSTART has no date, so this parse fails and the import stops.
              var date = LocalDate.parse(fields.optString("date"))
              val start = fields.optString("startTime")
              // With no DTEND, a timed event ends at its start time. An all-day DTEND is
              // exclusive, so a 2024-03-05 all-day event must end on 2024-03-06. A timed event
              // must end on the same day and give both times or neither, with the end no earlier
              // than the start. Zero-padded HH:mm strings compare correctly as text.
              if (end == null) {
                if (start.isNotEmpty()) fields.put("endTime", start)
              } else {
                if (start.isEmpty()) date = date.plusDays(1)
                require(end == date) { "Events covering more than one day aren't supported yet." }
                val finish = fields.optString("endTime")
                require(start.isEmpty() == finish.isEmpty() && finish >= start) { "The event end time is invalid." }
              }
            }
            records.put(record(fields, category = category, secret = secret))
          }
        }
        stack.lastOrNull() != component -> Unit
        // Only the first of several categories is kept.
        name == "CATEGORIES" -> category = split(value, ',').first()
        // Any CLASS other than PUBLIC, such as CONFIDENTIAL, marks the record private.
        name == "CLASS" -> secret = !parameters.equals("PUBLIC", true)
        contacts && name == "X-FROND-PRIVATE" -> secret = parameters.equals("TRUE", true)
        contacts && name == "FN" -> lastName = parameters
        contacts && name == "N" -> {
          val names = split(value, ';')
          // N components run last name, then first name, and a missing first name becomes an empty
          // string.
          fields.put("lastName", names.first()).put("firstName", names.getOrElse(1) { "" })
        }
        // Stores up to seven entries as phone1..phone7. The label checks search the whole
        // property, parameters included, in this order, so a TYPE list naming both cell and fax
        // gives 7.
        contacts && (name == "EMAIL" || name == "TEL") && phoneCount < 7 -> {
          val label = when {
            name == "EMAIL" -> 4
            property.contains("CELL", true) -> 7
            property.contains("FAX", true) -> 2
            property.contains("PAGER", true) -> 6
            property.contains("HOME", true) -> 1
            else -> 0
          }
          val number = if (parameters.startsWith("tel:", true)) parameters.substring(4) else parameters
          fields.put("phone${++phoneCount}", number).put("phoneLabel$phoneCount", label.toString())
        }
        // Up to three addresses are read: the first uses unsuffixed keys and the next two use the
        // suffixes 2 and 3. For example, ;;1 Main St;Town;ST;12345;US fills street through
        // country.
        contacts && name == "ADR" && addressCount < 3 -> {
          val values = split(value, ';')
          addressCount++
          val suffix = if (addressCount == 1) "" else addressCount.toString()
          // The first two ADR components are skipped.
          addressFields.forEachIndexed { index, address -> fields.put("$address$suffix", values.getOrElse(index + 2) { "" }) }
        }
        contacts && name in contactFields -> {
          val value = when (name) {
            "ORG" -> split(value, ';').first()
            "BDAY" -> if (parameters.length == 8) LocalDate.parse(parameters, dateFormat).toString() else parameters
            else -> parameters
          }
          fields.put(contactFields.getValue(name), value)
        }
        // Other contact properties are ignored, so the branches below apply only to events and
        // tasks.
        contacts -> Unit
        name in listOf("RRULE", "RDATE", "EXDATE", "RECURRENCE-ID", "DURATION") -> throw IllegalArgumentException("Repeats, exceptions and durations in calendar files aren't supported yet.")
        kind == SyncKind.CALENDAR && name == "DTSTART" -> {
          val (date, clock) = dateTime(parameters, property)
          fields.put("date", date.toString())
          if (clock.isNotEmpty()) fields.put("startTime", clock)
        }
        kind == SyncKind.CALENDAR && name == "DTEND" -> {
          val (date, clock) = dateTime(parameters, property)
          end = date
          if (clock.isNotEmpty()) fields.put("endTime", clock)
        }
        // DUE and COMPLETED keep only the date, taken after any UTC shift.
        kind == SyncKind.TASKS && name == "DUE" -> fields.put("dueDate", dateTime(parameters, property).first.toString())
        kind == SyncKind.TASKS && name == "COMPLETED" -> fields.put("completionDate", dateTime(parameters, property).first.toString())
        kind == SyncKind.TASKS && name == "STATUS" -> fields.put("complete", if (parameters.equals("COMPLETED", true)) "1" else "0")
        kind == SyncKind.TASKS && name == "PRIORITY" -> fields.put("priority", parameters)
        // SUMMARY, DESCRIPTION and LOCATION map the same way for events and tasks.
        name in eventFields -> fields.put(eventFields.getValue(name), parameters)
      }
    }
    // Rejects components left open and files that hold none of the target component.
    require(stack.isEmpty() && records.length() > 0) { "No complete records of this kind in the file." }
    return records
  }

  // Folds a content line at 75 bytes (74 after the first) without splitting a UTF-8 sequence.
  private fun line(output: StringBuilder, value: String) {
    val bytes = value.encodeToByteArray()
    var start = 0
    var width = 75
    while (bytes.size - start > width) {
      var end = start + width
      // Steps back over UTF-8 continuation bytes, which have the form 10xxxxxx, so that every fold
      // starts on a lead byte.
      while (bytes[end].toInt().and(0xC0) == 0x80) end--
      output.append(bytes.decodeToString(start, end)).append("\r\n ")
      start = end
      width = 74
    }
    output.append(bytes.decodeToString(start, bytes.size)).append("\r\n")
  }

  private fun property(output: StringBuilder, name: String, value: String) {
    // Empty values write no line at all.
    if (value.isNotEmpty()) line(output, "$name:${escape(value)}")
  }

  /**
   * Events and tasks are wrapped in one VCALENDAR, while contacts are written as back-to-back
   * vCards with no wrapper.
   */
  private fun writeInterchange(kind: SyncKind, records: List<JSONObject>): String =
    buildString {
      val contacts = kind == SyncKind.CONTACTS
      val component = component(kind)
      if (!contacts) append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Frond//Sync Manager//EN\r\n")
      records.forEach { item ->
        val fields = item.getJSONObject("fields")
        line(this, "BEGIN:$component")
        if (contacts) {
          line(this, "VERSION:4.0")
          val first = fields.optString("firstName")
          val last = fields.optString("lastName")
          // FN falls back to the company name when both name parts are blank.
          line(this, "FN:${escape("$first $last".trim().ifBlank { fields.optString("company") })}")
          line(this, "N:${escape(last)};${escape(first)};;;")
          for (index in 1..7) {
            // A missing or non-numeric label becomes 0, and a label out of range is clamped, so 9
            // becomes 7. Email entries get no VALUE=text parameter.
            val labelIndex = fields.optString("phoneLabel$index").toIntOrNull()?.coerceIn(0, phones.lastIndex) ?: 0
            val phone = phones[labelIndex] + if (labelIndex == 4) "" else ";VALUE=text"
            property(this, phone, fields.optString("phone$index"))
          }
          for (number in 1..3) {
            val suffix = if (number == 1) "" else number.toString()
            val values = addressFields.map { fields.optString("$it$suffix") }
            // An address is written only if some part is set. The two empty leading components
            // match the two that readInterchange skips.
            if (values.any(String::isNotEmpty)) line(this, "ADR:;;${values.joinToString(";") { escape(it) }}")
          }
          contactFields.forEach { (predictedName, source) ->
            val value = fields.optString(source).let { if (predictedName == "BDAY") it.replace("-", "") else it }
            property(this, predictedName, value)
          }
        } else {
          // These fields have no mapping in this writer, so such records must go through CSV.
          require(listOf("repeatType", "exceptions", "alarmAdvance", "alarmTime").none { fields.has(it) }) {
            "Choose CSV to export records with repeats, exceptions or alarms."
          }
          // A fresh UID is made on each export, so the same record gets a different UID every time
          // it is exported.
          line(this, "UID:${UUID.randomUUID()}")
          line(this, "DTSTAMP:${stampFormat.format(Instant.now())}")
          if (kind == SyncKind.CALENDAR) {
            val date = LocalDate.parse(fields.optString("date")).format(dateFormat)
            val start = fields.optString("startTime").replace(":", "")
            val end = fields.optString("endTime").replace(":", "")
            // An event without a start time is written as all-day with no DTEND. A start of 09:30
            // becomes T093000 local time, and DTEND is written only when the end is later than the
            // start; on reading, a missing DTEND restores an end time equal to the start.
            if (start.isEmpty()) line(this, "DTSTART;VALUE=DATE:$date")
            else {
              line(this, "DTSTART:${date}T${start}00")
              if (end > start) line(this, "DTEND:${date}T${end}00")
            }
          } else {
            property(this, "DUE;VALUE=DATE", fields.optString("dueDate").replace("-", ""))
            property(this, "PRIORITY", fields.optString("priority"))
            line(this, if (fields.optString("complete") == "1") "STATUS:COMPLETED" else "STATUS:NEEDS-ACTION")
            val completed = fields.optString("completionDate")
            // The completion date is taken as local midnight and written as that instant in UTC.
            if (completed.isNotEmpty()) line(this, "COMPLETED:${stampFormat.format(LocalDate.parse(completed).atStartOfDay(ZoneId.systemDefault()))}")
          }
          eventFields.forEach { (name, source) -> property(this, name, fields.optString(source)) }
        }
        property(this, "CATEGORIES", item.optString("category"))
        if (item.optBoolean("private")) {
          // Contacts use X-FROND-PRIVATE, which readInterchange reads back only for contacts,
          // while events and tasks use CLASS:PRIVATE.
          if (contacts) line(this, "X-FROND-PRIVATE:TRUE") else line(this, "CLASS:PRIVATE")
        }
        line(this, "END:$component")
      }
      if (!contacts) append("END:VCALENDAR\r\n")
    }
}
