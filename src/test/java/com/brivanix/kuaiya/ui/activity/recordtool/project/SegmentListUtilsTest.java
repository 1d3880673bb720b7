package com.brivanix.kuaiya.ui.activity.recordtool.project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SegmentListUtilsTest {

    @Test
    public void segmentsSurviveTheDraftText() {
        List<ProjectSegment> segments = Arrays.asList(new ProjectSegment(1500L, "a.mp4"), new ProjectSegment(3000L, "b.mp4"));
        String text = SegmentListUtils.serializeSegments(segments);
        assertEquals("a.mp4|1500|b.mp4|3000|", text);
        List<ProjectSegment> back = SegmentListUtils.parseSegments(text);
        assertEquals(2, back.size());
        assertEquals("b.mp4", back.get(1).text);
        assertEquals(3000, back.get(1).timeMs);
        assertEquals(1, SegmentListUtils.parseSegments("|5|c.mp4|7|").size());
    }
}
