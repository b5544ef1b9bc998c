package rorbin.q.radarview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int center_text = 0x7f04010b;
    public static final int center_text_color = 0x7f04010c;
    public static final int center_text_size = 0x7f04010d;
    public static final int layer_line_color = 0x7f040303;
    public static final int layer_line_width = 0x7f040304;
    public static final int max_value = 0x7f0403a0;
    public static final int radar_layer = 0x7f04043f;
    public static final int radar_line_color = 0x7f040440;
    public static final int radar_line_enable = 0x7f040441;
    public static final int radar_line_width = 0x7f040442;
    public static final int rotation_enable = 0x7f040460;
    public static final int vertex_icon_margin = 0x7f040584;
    public static final int vertex_icon_position = 0x7f040585;
    public static final int vertex_icon_size = 0x7f040586;
    public static final int vertex_line_color = 0x7f040587;
    public static final int vertex_line_width = 0x7f040588;
    public static final int vertex_text = 0x7f040589;
    public static final int vertex_text_color = 0x7f04058a;
    public static final int vertex_text_offset = 0x7f04058b;
    public static final int vertex_text_size = 0x7f04058c;
    public static final int web_mode = 0x7f0405a0;

    private attr() {}
  }

  public static final class id {
    public static final int bottom = 0x7f0a010d;
    public static final int center = 0x7f0a0173;
    public static final int circle = 0x7f0a01a7;
    public static final int left = 0x7f0a043b;
    public static final int polygon = 0x7f0a05cf;
    public static final int right = 0x7f0a0651;
    public static final int top = 0x7f0a07f2;

    private id() {}
  }

  public static final class string {
    public static final int app_name = 0x7f120053;

    private string() {}
  }

  public static final class styleable {
    public static final int[] RadarView = { 0x7f04010b, 0x7f04010c, 0x7f04010d, 0x7f040303, 0x7f040304, 0x7f0403a0, 0x7f04043f, 0x7f040440, 0x7f040441, 0x7f040442, 0x7f040460, 0x7f040584, 0x7f040585, 0x7f040586, 0x7f040587, 0x7f040588, 0x7f040589, 0x7f04058a, 0x7f04058b, 0x7f04058c, 0x7f0405a0 };
    public static final int RadarView_center_text = 0;
    public static final int RadarView_center_text_color = 1;
    public static final int RadarView_center_text_size = 2;
    public static final int RadarView_layer_line_color = 3;
    public static final int RadarView_layer_line_width = 4;
    public static final int RadarView_max_value = 5;
    public static final int RadarView_radar_layer = 6;
    public static final int RadarView_radar_line_color = 7;
    public static final int RadarView_radar_line_enable = 8;
    public static final int RadarView_radar_line_width = 9;
    public static final int RadarView_rotation_enable = 10;
    public static final int RadarView_vertex_icon_margin = 11;
    public static final int RadarView_vertex_icon_position = 12;
    public static final int RadarView_vertex_icon_size = 13;
    public static final int RadarView_vertex_line_color = 14;
    public static final int RadarView_vertex_line_width = 15;
    public static final int RadarView_vertex_text = 16;
    public static final int RadarView_vertex_text_color = 17;
    public static final int RadarView_vertex_text_offset = 18;
    public static final int RadarView_vertex_text_size = 19;
    public static final int RadarView_web_mode = 20;

    private styleable() {}
  }
}
