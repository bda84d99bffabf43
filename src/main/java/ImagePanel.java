import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Upper panel of jpt: the periodic table picture and, for the element selected in jpt.chart, its
 * symbol, name and the value of the chart's current property with its unit.
 */
@SuppressWarnings("serial")
class ImagePanel extends Canvas {

  Image image;
  int selectedIndex = 0;

  public void paint(Graphics g) {
	if ( image != null )
		g.drawImage(image, 0, 0, this);
	ElementChart chart = jpt.chart;
	// the chart passes on indices up to 105, its table holds 103 elements
	if ( chart == null || selectedIndex >= chart.elementData.length )
		return;
	float v = chart.data[selectedIndex][chart.propertyIndex];
	String value = v == 9999.0f ? "*" : chart.formatNumber(v, 0, 3);
	g.setColor(Color.darkGray);
	g.setFont(new Font("SansSerif", Font.BOLD, 28));
	g.drawString(chart.elementData[selectedIndex][0], 140, 50);
	g.setFont(new Font("SansSerif", Font.PLAIN, 14));
	g.drawString((selectedIndex + 1) + " " + chart.elementData[selectedIndex][1], 200, 34);
	g.drawString(value + " " + chart.units[chart.propertyIndex], 200, 52);
  }
}
