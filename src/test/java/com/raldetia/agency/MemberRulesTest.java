/*
 * Unit tests for two plain rules the member pages rest on. LoginRewardCalendar.build lays out a
 * month as Monday-first cells and gives each cell a state, and validMonth bounds which months are
 * accepted. UploadBody builds the multipart body byte by byte, predicts its exact length and
 * reports progress. It also refuses unsafe boundaries, field names and types, and a file that
 * changes size while it is being sent.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the member pages rest on: the reward calendar and the upload body. */
public class MemberRulesTest {
    @Test
    public void rewardCalendarStartsOnMondayAndMarksEachDay() {
        // May 2024 starts on a Wednesday: two blanks, 31 days, then blanks to fill the week.
        List<LoginRewardCalendar.Cell> cells = LoginRewardCalendar.build("2024-05", "2024-05-09", List.of("2024-05-02", "2024-05-20"));
        // 2 leading blanks plus 31 days make 33 cells, padded to 35 to complete five weeks.
        assertEquals(35, cells.size());
        assertEquals(LoginRewardCalendar.State.BLANK, cells.get(1).state);
        // Day d sits at index d + 1, so index 2 is day 1, an unrecorded past day.
        assertEquals(1, cells.get(2).day);
        assertEquals(LoginRewardCalendar.State.MISSED, cells.get(2).state);
        assertEquals(LoginRewardCalendar.State.RECORDED, cells.get(3).state);
        // Index 10 is day 9, today; index 11, day 10, is the first upcoming day.
        assertEquals(LoginRewardCalendar.State.TODAY, cells.get(10).state);
        assertEquals(LoginRewardCalendar.State.UPCOMING, cells.get(11).state);
        // Day 20 is after today but recorded, and recorded wins over upcoming.
        assertEquals(LoginRewardCalendar.State.RECORDED, cells.get(21).state);
        assertEquals(LoginRewardCalendar.State.BLANK, cells.get(34).state);
        assertTrue(LoginRewardCalendar.validMonth("2099-12"));
        // Refused: a year before 2000, month 13, a one-digit month, a full date and null.
        for (String bad : new String[]{"1999-12", "2024-13", "2024-5", "2024-05-01", null})
            assertFalse(bad, LoginRewardCalendar.validMonth(bad));
        // 2100-01 is past the last valid month, so build throws rather than drawing it.
        assertThrows(IllegalArgumentException.class, () -> LoginRewardCalendar.build("2100-01", "2100-01-01", List.of()));
    }

    @Test
    public void uploadBodyFramesFieldsAndFileAndReportsProgress() throws Exception {
        // Twenty thousand zero bytes as the file, with a single form field ahead of it.
        UploadBody body = new UploadBody("B1", Map.of("kind", "weekly"), "proof", "image/png", new byte[20_000]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Long> sent = new ArrayList<>();
        body.writeTo(out, (done, total) -> sent.add(done));
        String text = out.toString(StandardCharsets.ISO_8859_1);
        // length() must predict the written size exactly.
        assertEquals(body.length(), out.size());
        // The filename is derived from the type, so image/png becomes photo.png.
        assertTrue(text.startsWith("--B1\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\nweekly\r\n--B1\r\n"
                + "Content-Disposition: form-data; name=\"proof\"; filename=\"photo.png\"\r\nContent-Type: image/png\r\n\r\n"));
        assertTrue(text.endsWith("\r\n--B1--\r\n"));
        // The last progress report equals the full length, and a body this size is reported in
        // more than three steps.
        assertEquals(Long.valueOf(body.length()), sent.get(sent.size() - 1));
        assertTrue(sent.size() > 3);
    }

    @Test
    public void uploadBodyRefusesUnsafeNamesAndTypes() throws Exception {
        // A hyphen in the boundary is refused.
        assertThrows(IllegalArgumentException.class, () -> new UploadBody("B-1", Map.of(), "proof", "image/png", new byte[1]));
        // A quote in a field name is refused.
        assertThrows(IllegalArgumentException.class, () -> new UploadBody("B1", Map.of("a\"b", "x"), "proof", "image/png", new byte[1]));
        // Types other than images are refused, including the Android package type.
        assertThrows(IllegalArgumentException.class, () -> new UploadBody("B1", Map.of(), "proof", "text/plain", new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> new UploadBody("B1", Map.of(), "proof", "application/vnd.android.package-archive", new byte[1]));
        File apk = File.createTempFile("release", ".apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // The File constructor takes the four bytes read at this point as the size it will
        // announce.
        UploadBody grows = new UploadBody("B1", Map.of(), apk);
        // Discards everything, so only the size check can fail.
        OutputStream sink = new OutputStream() {
            @Override public void write(int b) {}
            @Override public void write(byte[] b, int off, int len) {}
        };
        // Growing the file to five bytes once writing starts must make writeTo fail with
        // IOException rather than send more bytes than announced.
        assertThrows(java.io.IOException.class, () -> grows.writeTo(sink, (done, total) -> {
            if (done == 0) try { Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 5}); } catch (Exception e) { throw new RuntimeException(e); }
        }));
    }
}
