/*
 * Reads a crystallographic map file and shows its points as a rotatable 3D cloud with the
 * unit-cell box in a Swing window. A file has a title line, a line of six cell parameters, then
 * lines of fractional x, y, z and a value, and a line containing "end". loadFile reads it,
 * computeOrientation turns the points into Cartesian coordinates and the cell corners into box
 * vertices, and centerAndScale and fitToScreen size both for the static PointCloudPanel, which
 * draws them. Menus, sliders and the orientation row change static state such as zoom, threshold
 * and plot style, then repaint. Re-orienting first re-reads the coordinates from filePath through
 * loadPoints and only then turns the view.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Frame that owns the menus, sliders and orientation controls. It is the ActionListener of every
 * enabled menu item and dispatches on the item's label in actionPerformed.
 */
public class JVIEW extends JFrame implements ActionListener {

    ExampleFileFilter jfmFilter;
    FileFilter noFilter;
    JFileChooser fileChooser;
    /**
     * This is pi/180, so multiplying degrees by it gives radians, e.g. 90 * 0.017453292 ≈ 1.5708.
     */
    float degToRad = 0.017453292F;
    Font titleFont = new Font("Dialog", Font.BOLD, 12);
    Font menuFont = new Font("Dialog", Font.PLAIN, 12);
    Font smallFont = new Font("Dialog", Font.PLAIN, 10);
    JPanel sliderPanel;
    JPanel orientPanel;
    /**
     * Holds the typed [uvw] or (hkl) indices, then is replaced by the Cartesian vector from
     * transformVector before it goes to rotateAboutAxis.
     */
    float[] orientation = new float[3];
    JButton orientButton;
    JTextField orientField;
    JComboBox modeCombo;
    private float unusedScale;
    /**
     * Each row is the Cartesian vector of one cell edge (a, b, c), so a fractional row vector f
     * maps to f times this matrix.
     */
    static float[][] cellMatrix;
    /**
     * Inverse of cellMatrix, computed in place from a copy in computeOrientation and used for
     * (hkl) plane normals.
     */
    static float[][] inverseMatrix;
    /**
     * Read when the File menu is built and when the window closes. True gives an Exit item and
     * ends the JVM on close; false gives Quit and only disposes the frame.
     */
    static boolean standalone = false;
    static int[][] cellIndices;
    static JSlider zoomSlider;
    static JSlider pixelSizeSlider;
    static JSlider thresholdSlider;
    static Color canvasColor = Color.black;
    static Color bondColor = Color.cyan;
    /**
     * loadFile fills indices 0 to 2 with the edge lengths a, b, c and 3 to 5 with the angles
     * alpha, beta, gamma, stored in radians.
     */
    static float[] cellParams = new float[7];
    /**
     * Range of the fourth column of the data lines. loadFile resets it before reading, while
     * loadPoints only widens it.
     */
    static float maxValue;
    static float minValue;
    static String unusedText = "";
    /**
     * The string "#" means no file was chosen. initUi loads only when filePath is a different
     * string object, since the test compares references.
     */
    static String filePath = "#";
    static String fileType = "XRD";
    static String loadedFile;
    static int loadedCount;
    /**
     * Number of valid rows in screen.points. computeOrientation and centerAndScale touch only rows
     * below it.
     */
    static int pointCount = 0;
    static int precision = 3;
    /**
     * Factor from Cartesian units to pixels, last chosen by centerAndScale.
     */
    static float screenScale;
    static boolean dataLoaded = false;
    static boolean slidersVisible = false;
    static boolean cellBoxVisible = true;
    /**
     * Bounding box of the current coordinates. Each load first sets the minima to 999 and the
     * maxima to -999, so the first point sets both ends. After centerAndScale the box is symmetric
     * about 0, in pixels, and widened to cover the cell corners.
     */
    static float maxX = 0.0F;
    static float minX = 9999F;
    static float maxY = 0.0F;
    static float minY = 9999F;
    static float maxZ = 0.0F;
    static float minZ = 9999F;
    /**
     * The single drawing panel shared by every JVIEW. This class writes its points, vertices,
     * scale and flags.
     */
    static PointCloudPanel screen = new PointCloudPanel();
    /**
     * 1 draws dots and 2 draws boxes, as set by the Plot menu. Boxes is the starting style.
     */
    static byte plotStyle = 2;
    static float peakValue;
    static int rotationSteps = 0;
    /**
     * Map type taken from the title line. It is offered as the default title when saving
     * PostScript.
     */
    static String TEXT = "";
    /**
     * Threshold as a fraction from 0.0 to 1.0. The slider value is divided by 100, and the
     * Threshold menu sets the same fraction.
     */
    static float thresholdLevel = 0.0F;

    /**
     * Builds the window using whatever filePath and standalone already hold, which is why main
     * sets both before calling it.
     */
    public JVIEW() {
        initUi();
    }

    /**
     * The argument is ignored. The constructor only forces embedded mode, so closing the window
     * hides the frame instead of ending the JVM.
     */
    public JVIEW(int i) {
        standalone = false;
        initUi();
    }

    /**
     * Setting filePath first makes initUi load the file as soon as the window is built.
     */
    public JVIEW(String path) {
        filePath = path;
        initUi();
    }

    /**
     * ".ps" is appended to the name. factor scales both axes equally. The output and flag are set on
     * screen before the final repaint.
     */
    public void WRITE_PS(String fileName, float factor, String title) {
        fileName = fileName + ".ps";
        screen.writingPostScript = true;
        screen.psOutput = new PSoutput(fileName);
        screen.psOutput.writeHeader("Created by Alex Sample's JSV", "");
        screen.psOutput.begin();
        screen.psOutput.beginPage();
        screen.psOutput.initProlog();
        screen.psOutput.initStyle();
        screen.psOutput.initFont();
        screen.psOutput.initColors();
        screen.psOutput.endSetup();
        screen.psOutput.setFont("Times-Roman", 8.0F);
        screen.psOutput.showText(50F, 800F, 0.0F, "JSV - " + fileName);
        screen.psOutput.setFont("Times-Roman", 14F);
        screen.psOutput.drawLabel(0.0F, 600F, 50F, 0.0F, title);
        // The origin moves to (300, 400) before scaling. The file name and title drawn above stay
        // unscaled, and factor scales the map about the new origin.
        screen.psOutput.translateTo(300F, 400F);
        screen.psOutput.scaleTo(factor, factor);
        screen.psOutput.setFont("Times-Roman", 10F);
        screen.repaint();
    }

    /**
     * Natural logarithm of i as a float. An argument of 0 gives negative infinity.
     */
    static float logValue(int i) {
        return (float) Math.log(i);
    }

    /**
     * Builds the frame in this order: file chooser, close handling, six menus, three sliders with
     * listeners, the orientation row, the layout, then a load of filePath. The sliders must exist
     * before any load, because fitToScreen writes to zoomSlider.
     */
    public void initUi() {
        fileChooser = new JFileChooser();
        jfmFilter = new ExampleFileFilter("jfm", "JSV-XRD file");
        noFilter = fileChooser.getFileFilter();
        fileChooser.addChoosableFileFilter(jfmFilter);
        dataLoaded = false;
        setTitle("JSV - Interstitial Viewer");
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent event) {
                if (standalone)
                    System.exit(0);
                else {
                    setVisible(false);
                    dispose();
                }
            }
        });
        JMenuBar jMenuBar = new JMenuBar();
        jMenuBar.setOpaque(true);
        setJMenuBar(jMenuBar);
        JMenu fileMenu = new JMenu("File");
        fileMenu.setFont(menuFont);
        addMenuItem(fileMenu, "open file");
        addMenuItem(fileMenu, "view file");
        addMenuItem(fileMenu, "reload");
        // An empty label becomes a separator in addMenuItem, and so do the other empty entries
        // below.
        addMenuItem(fileMenu, "");
        addMenuItem(fileMenu, "save as GIF");
        addMenuItem(fileMenu, "save as PS");
        addMenuItem(fileMenu, "print");
        addMenuItem(fileMenu, "");
        if (standalone)
            addMenuItem(fileMenu, "Exit");
        else
            addMenuItem(fileMenu, "Quit");
        jMenuBar.add(fileMenu);
        JMenu viewMenu = new JMenu("View");
        viewMenu.setFont(menuFont);
        addMenuItem(viewMenu, "sliders");
        addMenuItem(viewMenu, "fit to screen");
        addMenuItem(viewMenu, "cell box");
        addMenuItem(viewMenu, "");
        // Disabled heading over the zoom items. It gets no listener, so choosing it does nothing.
        addDisabledItem(viewMenu, "zoom");
        addMenuItem(viewMenu, "");
        addMenuItem(viewMenu, "zoom  50%");
        addMenuItem(viewMenu, "zoom  75%");
        addMenuItem(viewMenu, "zoom 100%");
        addMenuItem(viewMenu, "zoom 150%");
        addMenuItem(viewMenu, "zoom 200%");
        jMenuBar.add(viewMenu);
        JMenu rotationMenu = new JMenu("Rotation");
        rotationMenu.setFont(menuFont);
        addMenuItem(rotationMenu, "around X:  90 deg");
        addMenuItem(rotationMenu, "around X: -90 deg");
        addMenuItem(rotationMenu, "around X:  custom");
        addMenuItem(rotationMenu, "");
        addMenuItem(rotationMenu, "around Y:  90 deg");
        addMenuItem(rotationMenu, "around Y: -90 deg");
        addMenuItem(rotationMenu, "around Y:  custom");
        addMenuItem(rotationMenu, "");
        addMenuItem(rotationMenu, "around Z:  90 deg");
        addMenuItem(rotationMenu, "around Z: -90 deg");
        addMenuItem(rotationMenu, "around Z:  custom");
        jMenuBar.add(rotationMenu);
        JMenu orientationMenu = new JMenu("Orientation");
        orientationMenu.setFont(menuFont);
        addMenuItem(orientationMenu, "1 0 0");
        addMenuItem(orientationMenu, "0 1 0");
        addMenuItem(orientationMenu, "0 0 1");
        addMenuItem(orientationMenu, "");
        addMenuItem(orientationMenu, "1 1 0");
        addMenuItem(orientationMenu, "0 1 1");
        addMenuItem(orientationMenu, "1 0 1");
        addMenuItem(orientationMenu, "");
        addMenuItem(orientationMenu, "1 1 1");
        jMenuBar.add(orientationMenu);
        JMenu thresholdMenu = new JMenu("Threshold");
        thresholdMenu.setFont(menuFont);
        addMenuItem(thresholdMenu, " 0 %");
        addMenuItem(thresholdMenu, "10 %");
        addMenuItem(thresholdMenu, "20 %");
        addMenuItem(thresholdMenu, "30 %");
        addMenuItem(thresholdMenu, "40 %");
        addMenuItem(thresholdMenu, "50 %");
        addMenuItem(thresholdMenu, "60 %");
        addMenuItem(thresholdMenu, "70 %");
        addMenuItem(thresholdMenu, "80 %");
        addMenuItem(thresholdMenu, "90 %");
        jMenuBar.add(thresholdMenu);
        JMenu plotMenu = new JMenu("Plot");
        plotMenu.setFont(menuFont);
        addMenuItem(plotMenu, "dots");
        addMenuItem(plotMenu, "boxes");
        jMenuBar.add(plotMenu);
        zoomSlider = new JSlider(JSlider.HORIZONTAL);
        zoomSlider.setPaintTrack(true);
        // After these two calls the range is 0 to 500 percent; the minimum stays at JSlider's
        // default of 0. The start value is 100.
        zoomSlider.setMaximum(0);
        zoomSlider.setMaximum(500);
        zoomSlider.setValue(100);
        zoomSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                // The listener copies the slider value into both the current and the default zoom
                // percent, so menu zooms and fitToScreen land here too when they move the slider.
                screen.scaleDefault = zoomSlider.getValue();
                screen.scalePercent = zoomSlider.getValue();
                screen.repaint();
            }
        });

        pixelSizeSlider = new JSlider(JSlider.HORIZONTAL);
        pixelSizeSlider.setPaintTrack(true);
        pixelSizeSlider.setPaintTicks(true);
        pixelSizeSlider.setMaximum(0);
        pixelSizeSlider.setMaximum(300);
        pixelSizeSlider.setValue(50);
        // The listener is added after setValue, so it has not run yet. dotScale is therefore set
        // directly to the value the listener would give: 50 * 0.1 = 5.
        screen.dotScale = 5F;
        pixelSizeSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                // A slider value v gives a dot size of v/10, so the range 0 to 300 maps to 0 to
                // 30.
                screen.dotScale = (float) (pixelSizeSlider.getValue() * 0.1D);
                screen.repaint();
            }
        });

        thresholdSlider = new JSlider(JSlider.HORIZONTAL);
        thresholdSlider.setPaintTrack(true);
        thresholdSlider.setMinimum(0);
        thresholdSlider.setMaximum(100);
        thresholdSlider.setValue(0);
        thresholdSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                // For example, 35 gives a threshold of 0.35.
                thresholdLevel = (float) (thresholdSlider.getValue() * 0.01D);
                screen.repaint();
            }
        });

        sliderPanel = new JPanel();
        // Two rows of three cells: the labels on top and the sliders below them, in the same
        // column order.
        sliderPanel.setLayout(new GridLayout(2, 3));
        sliderPanel.add(new JLabel2("pixel size", smallFont));
        sliderPanel.add(new JLabel2("zoom factor", smallFont));
        sliderPanel.add(new JLabel2("threshold", smallFont));
        sliderPanel.add(pixelSizeSlider);
        sliderPanel.add(zoomSlider);
        sliderPanel.add(thresholdSlider);
        orientField = new JTextField(8);
        orientField.setText("1 0 0");
        orientField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent) {
                // The text must hold three numeric tokens. Fewer throw NoSuchElementException and
                // a non-number throws NumberFormatException, both before the panel is touched.
                StringTokenizer stringtokenizer = new StringTokenizer(orientField.getText());
                orientation[0] = Float.parseFloat(stringtokenizer.nextToken());
                orientation[1] = Float.parseFloat(stringtokenizer.nextToken());
                orientation[2] = Float.parseFloat(stringtokenizer.nextToken());
                screen.axisString = orientField.getText();
                boolean isDirection = true;
                // Index 0 is [uvw], a direction. Index 1 is (hkl), a plane whose normal is used.
                if (modeCombo.getSelectedIndex() == 1)
                    isDirection = false;
                orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
                // Restores screen.points to the file's coordinates, re-centered and scaled, before
                // the panel turns them toward the new axis.
                loadPoints(pointCount);
                screen.rotateAboutAxis(orientation);
                if (rotationSteps > 0)
                    screen.rotate(1, 0.0D);
            }

        });
        orientButton = new JButton("orient");
        orientButton.addActionListener(new ActionListener() {

            // Runs the same steps as pressing Enter in the orientation field.
            public void actionPerformed(ActionEvent actionevent) {
                StringTokenizer stringtokenizer = new StringTokenizer(orientField.getText());
                orientation[0] = Float.parseFloat(stringtokenizer.nextToken());
                orientation[1] = Float.parseFloat(stringtokenizer.nextToken());
                orientation[2] = Float.parseFloat(stringtokenizer.nextToken());
                screen.axisString = orientField.getText();
                boolean isDirection = true;
                if (modeCombo.getSelectedIndex() == 1)
                    isDirection = false;
                orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
                loadPoints(pointCount);
                screen.rotateAboutAxis(orientation);
                if (rotationSteps > 0)
                    screen.rotate(1, 0.0D);
            }

        });
        // The item order matters: the orientation handlers test for index 1 to pick plane mode.
        modeCombo = new JComboBox<>();
        modeCombo.addItem("[uvw]");
        modeCombo.addItem("(hkl)");
        modeCombo.setSelectedIndex(0);
        orientPanel = new JPanel();
        orientPanel.setLayout(new GridLayout(1, 4));
        orientPanel.add(new JLabel2("orientation"));
        orientPanel.add(orientField);
        orientPanel.add(modeCombo);
        orientPanel.add(orientButton);
        setSize(450, 500);
        // slidersVisible starts false, so at startup the slider panel is added only through the
        // View menu's sliders item.
        if (slidersVisible)
            getContentPane().add("North", sliderPanel);
        getContentPane().add("Center", screen);
        getContentPane().add("South", orientPanel);
        setVisible(true);
        // When main set a path from the command line, that path is a different object from the "#"
        // literal, so the load runs.
        if (filePath != "#") {
            loadFile(filePath);
            screen.repaint();
        }
    }

    /**
     * Builds a label that cannot be chosen: the item is disabled, gets no listener and uses the
     * bold title font. An empty label becomes a separator instead.
     */
    void addDisabledItem(JMenu jMenu, String label) {
        if (label == "")
            jMenu.addSeparator();
        else {
            JMenuItem jMenuItem = new JMenuItem(label);
            jMenuItem.setEnabled(false);
            jMenuItem.setFont(titleFont);
            jMenu.add(jMenuItem);
        }
    }

    /**
     * Counts data lines. It skips the title and cell lines, then counts lines until one contains
     * "end"; a title, a cell line, three data lines and "end" give 3. Without an end line,
     * readLine returns null at end of file, and the caught exception leaves the count at the lines
     * seen. An unreadable file gives 0.
     */
    int countRecords(String fileName) {
        int count = 0;
        try (InputStream inputstream = new BufferedInputStream(new FileInputStream(fileName))) {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
            bufferedreader.readLine();
            bufferedreader.readLine();
            while (bufferedreader.readLine().lastIndexOf("end") == -1)
                count++;
            inputstream.close();
        } catch (EOFException eofexception) {
        } catch (IOException ioexception) {
        } catch (Throwable ex) {
            ;
        }
        System.out.println("ndat=" + count);
        return count;
    }

    /**
     * Replaces the map with the file's contents. It resets bounds and value range, sizes
     * screen.points from countRecords, parses the header and the points, converts them to
     * Cartesian coordinates, then centers, scales and fits the view. A file that cannot be opened
     * returns early, before dataLoaded is set.
     */
    public void loadFile(String fileName) {
        int i = 0;
        try (BufferedInputStream bufferedinputstream = new BufferedInputStream(new FileInputStream(fileName))) {
            cellIndices = new int[10][3];
            // Bounds start inverted so that computeOrientation's first transformed point sets both
            // ends.
            minX = 999F;
            minY = 999F;
            minZ = 999F;
            maxX = -999F;
            maxY = -999F;
            maxZ = -999F;
            maxValue = 0.0F;
            minValue = 999F;
            peakValue = 0.0F;
            loadedFile = fileName;
            rotationSteps = 0;
            // The file is read twice. countRecords opens it separately to size screen.points
            // before this reader starts.
            int recordCount = countRecords(fileName);
            screen.points = new float[recordCount][4];
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(bufferedinputstream));
            String title = bufferedreader.readLine();
            // Only the title line is searched. If it mentions both Fourier and Patterson, the
            // Fourier label wins.
            if (title.indexOf("Fourier") > -1)
                TEXT = "Fourier map";
            else if (title.indexOf("Patterson") > -1)
                TEXT = "Patterson map";
            else
                TEXT = "Interstitials";
            StringTokenizer stringtokenizer = new StringTokenizer(bufferedreader.readLine());
            for (int l = 0; l < 6; l++)
                cellParams[l] = Float.parseFloat(stringtokenizer.nextToken());

            // cell angles given in degrees are converted to radians
            if (Math.abs(cellParams[3] * cellParams[4] * cellParams[5]) > 100F) {
                // The product shows the units. Angles of 90, 90 and 90 degrees give 729000, while
                // the same angles in radians give about 3.9, so radians pass through unchanged.
                cellParams[3] *= degToRad;
                cellParams[4] *= degToRad;
                cellParams[5] *= degToRad;
            }
            // i ends at the number of lines parsed. A short or malformed line throws, the catch
            // orients the points read before it, and i becomes the point count at line 425.
            for (i = 0; i < recordCount; i++) {
                // Each data line is fractional x, y, z followed by a value. Tokens after the
                // fourth are ignored.
                stringtokenizer = new StringTokenizer(bufferedreader.readLine());
                screen.points[i][0] = Float.parseFloat(stringtokenizer.nextToken());
                screen.points[i][1] = Float.parseFloat(stringtokenizer.nextToken());
                screen.points[i][2] = Float.parseFloat(stringtokenizer.nextToken());
                screen.points[i][3] = Float.parseFloat(stringtokenizer.nextToken());
                if (screen.points[i][3] > maxValue)
                    maxValue = screen.points[i][3];
                if (screen.points[i][3] < minValue)
                    minValue = screen.points[i][3];
            }

            pointCount = recordCount;
            // Turns the fractional points just read into Cartesian coordinates and sets the bounds
            // that centerAndScale relies on.
            computeOrientation();
        } catch (EOFException eofexception) {
        } catch (IOException ioexception) {
            // a file that cannot be opened leaves the map shown before
            System.err.println(ioexception.toString());
            return;
        } catch (Throwable ex) {
            // a short or malformed line ends the map at the points read before it
            System.err.println(ex.toString());
            pointCount = i;
            computeOrientation();
        }
        screen.maxX = maxX;
        dataLoaded = true;
        // This overwrites the recordCount set at 416. After a full read, i equals recordCount.
        pointCount = i;
        loadedCount = i;
        // The order of these steps is fixed. centerAndScale needs the bounds from
        // computeOrientation, and fitToScreen needs the scaled bounds.
        centerAndScale();
        fitToScreen();
        screen.repaint();
    }

    /**
     * Re-reads the first count data lines from filePath into the existing screen.points, then
     * converts and re-centers them. count must not exceed the array length from the last loadFile.
     * If a line fails, computeOrientation is skipped but centerAndScale still runs.
     */
    public void loadPoints(int count) {
        int j = 0;
        minX = 999F;
        minY = 999F;
        minZ = 999F;
        maxX = -999F;
        maxY = -999F;
        maxZ = -999F;
        try (BufferedInputStream bufferedinputstream = new BufferedInputStream(new FileInputStream(filePath))) {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(bufferedinputstream));
            bufferedreader.readLine();
            bufferedreader.readLine();
            for (j = 0; j < count; j++) {
                StringTokenizer stringtokenizer = new StringTokenizer(bufferedreader.readLine());
                screen.points[j][0] = Float.parseFloat(stringtokenizer.nextToken());
                screen.points[j][1] = Float.parseFloat(stringtokenizer.nextToken());
                screen.points[j][2] = Float.parseFloat(stringtokenizer.nextToken());
                screen.points[j][3] = Float.parseFloat(stringtokenizer.nextToken());
                if (screen.points[j][3] > maxValue)
                    maxValue = screen.points[j][3];
                if (screen.points[j][3] < minValue)
                    minValue = screen.points[j][3];
            }

            pointCount = count;
            computeOrientation();
        } catch (EOFException eofexception) {
        } catch (IOException ioexception) {
        } catch (Throwable ex) {
            ;
        }
        screen.maxX = maxX;
        centerAndScale();
    }

    /**
     * Moves the points so their bounding box is centered on 0, then scales them to pixels so that
     * the larger of the Y and Z half-extents fills 45% of the panel height. The scaled cell
     * corners then widen the bounds, and both arrays are passed through Qsort.
     */
    void centerAndScale() {
        float halfX = (float) ((maxX - minX) / 2D);
        float halfY = (float) ((maxY - minY) / 2D);
        float halfZ = (float) ((maxZ - minZ) / 2D);
        int i = 0;
        for (i = 0; i < pointCount; i++) {
            // Subtracts the box center, since half - max = -(max + min)/2. With minX = 2 and maxX
            // = 10, half is 4 and x = 10 becomes 4 + 10 - 10 = 4.
            screen.points[i][0] = (halfX + screen.points[i][0]) - maxX;
            screen.points[i][1] = (halfY + screen.points[i][1]) - maxY;
            screen.points[i][2] = (halfZ + screen.points[i][2]) - maxZ;
        }

        minX = -halfX;
        maxX = halfX;
        minY = -halfY;
        maxY = halfY;
        minZ = -halfZ;
        maxZ = halfZ;
        // With a 400-pixel panel, halfY = 5 and halfZ = 10, the scale is 400 * 0.45 / 10 = 18
        // pixels per unit.
        float scale = (float) ((screen.getSize().height * 0.45D) / Math.max(maxZ, maxY));
        screenScale = scale;
        for (i = 0; i < pointCount; i++) {
            screen.points[i][0] *= scale;
            screen.points[i][1] *= scale;
            screen.points[i][2] *= scale;
        }

        minX *= scale;
        maxX *= scale;
        minY *= scale;
        maxY *= scale;
        minZ *= scale;
        maxZ *= scale;
        // The sorted array returned replaces screen.points. The upper index is pointCount - 1,
        // which is -1 for an empty map.
        screen.points = PointCloudPanel.Qsort(screen.points, 0, pointCount - 1, 0);
        // The corners are scaled but not shifted by the center. The bounds below are widened so
        // they also contain the cell box.
        for (i = 0; i < 8; i++) {
            screen.vertices[i][0] *= scale;
            screen.vertices[i][1] *= scale;
            screen.vertices[i][2] *= scale;
        }

        for (i = 0; i < 8; i++) {
            if (screen.vertices[i][0] < minX)
                minX = screen.vertices[i][0];
            if (screen.vertices[i][0] > maxX)
                maxX = screen.vertices[i][0];
            if (screen.vertices[i][1] < minY)
                minY = screen.vertices[i][1];
            if (screen.vertices[i][1] > maxY)
                maxY = screen.vertices[i][1];
            if (screen.vertices[i][2] < minZ)
                minZ = screen.vertices[i][2];
            if (screen.vertices[i][2] > maxZ)
                maxZ = screen.vertices[i][2];
        }

        screen.vertices = PointCloudPanel.Qsort(screen.vertices, 0, 7, 1);
        Math.max(Math.max((int) maxX, (int) maxY), (int) maxZ);
        screen.maxX = maxX;
    }

    /**
     * Returns 4 sin(r)/r with r the radius of (x, y). Its value at r = 0 is the limit 4, and
     * negative lobes are clamped to 0. At r = pi/2 it gives about 2.55.
     */
    float sincFactor(float x, float y) {
        float r = sqrtOf(x * x + y * y);
        float factor = 4F;
        // r is a square root and is never negative, so this test catches only r = 0 and avoids
        // dividing 0 by 0.
        if (absOf(r) <= 0.0F)
            factor = 4F;
        else
            factor = 4F * sinOf(r) / r;
        if (factor < 0.0F)
            factor = 0.0F;
        return factor;
    }

    /**
     * Evaluates sincFactor at every pixel of the panel, treating column k and row l as angles of k
     * and l degrees. For example, (180, 0) gives r = pi and a value near 0.
     */
    void buildDensityGrid() {
        int width = screen.getSize().width;
        int height = screen.getSize().height;
        float grid[][] = new float[width][height];
        System.out.println("mf=" + screen.scale);
        for (int k = 0; k < width; k++) {
            for (int l = 0; l < height; l++) {
                float x = (float) k * degToRad;
                float y = (float) l * degToRad;
                grid[k][l] = sincFactor(x, y);
            }

        }

    }

    /**
     * An empty label adds a separator. Any other label becomes an item that reports to
     * actionPerformed with the label as its command. The empty test compares references, so it
     * relies on the "" literal.
     */
    void addMenuItem(JMenu jMenu, String label) {
        if (label == "")
            jMenu.addSeparator();
        else {
            JMenuItem jMenuItem = new JMenuItem(label);
            jMenuItem.addActionListener(this);
            jMenuItem.setFont(menuFont);
            jMenu.add(jMenuItem);
        }
    }

    /**
     * Chooses a zoom percent so that the largest positive bound, doubled, spans 70% of the panel
     * height, then mirrors it on the zoom slider.
     */
    void fitToScreen() {
        Dimension dimension = screen.getSize();
        int bound = Math.max(Math.max((int) maxX, (int) maxY), (int) maxZ);
        // With a 400-pixel panel and bound 180, 400/360 * 100 * 0.7 ≈ 77.8, which truncates to 77.
        screen.scalePercent = (int) ((((float) dimension.height / (bound + bound)) * 100F) * 0.7D);
        screen.scaleDefault = screen.scalePercent;
        // When the value changes, this fires the zoom listener, which sets scaleDefault and
        // scalePercent again from the clamped slider value.
        zoomSlider.setValue(screen.scalePercent);
    }

    static float squareOf(double d) {
        return (float) (d * d);
    }

    static float sqrtOf(double d) {
        return (float) Math.sqrt(d);
    }

    static float cosOf(double d) {
        return (float) Math.cos(d);
    }

    static float sinOf(double d) {
        return (float) Math.sin(d);
    }

    static float naturalLog(int i) {
        // Dividing by log(e), which is 1, leaves the natural logarithm.
        return (float) (Math.log(i) / Math.log(Math.E));
    }

    static int roundOf(float f) {
        return Math.round(f);
    }

    static float absOf(double d) {
        return (float) Math.abs(d);
    }

    static float acosOf(double d) {
        return (float) Math.acos(d);
    }

    /**
     * Zero counts as positive and gives 1.
     */
    static int signOf(double d) {
        if (d < 0.0D)
            return -1;
        return 1;
    }

    static float vectorLength(double vector[]) {
        // Euclidean length of the first three entries. Any further entries are ignored.
        return sqrtOf(squareOf(vector[0]) + squareOf(vector[1]) + squareOf(vector[2]));
    }

    /**
     * Opens a value dialog with 1.0 as its starting value and returns the dialog's x field, read
     * right after construction.
     */
    double askAngle(String prompt) {
        VALUE_DIALOG dialog = new VALUE_DIALOG(this, prompt, 1.0D);
        return dialog.x;
    }

    /**
     * Writes the panel's off-screen image as a GIF. The name gets ".gif" appended, so for the
     * "save as GIF" item a file map.xrd becomes map.xrd.gif. If the file cannot be opened, that
     * exception is swallowed and the encoder still gets the stream variable.
     */
    public void saveGif(String fileName) {
        fileName = fileName + ".gif";
        System.out.println(fileName);
        FileOutputStream outputstream = null;
        try {
            outputstream = new FileOutputStream(fileName);
        } catch (Exception ex) {
            ;
        }
        try {
            GifEncoder gifencoder = new GifEncoder(screen.bufferImage.getSource(), outputstream);
            gifencoder.encode();
        } catch (IOException ioexception) {
            System.err.println(ioexception.toString());
        }
        System.out.println("- done -");
    }

    // builds the fractional-to-Cartesian matrix from the cell parameters and transforms cell corners and points
    void computeOrientation() {
        cellMatrix = new float[3][3];
        inverseMatrix = new float[3][3];
        float rhs[] = new float[3];
        float a = cellParams[0];
        float b = cellParams[1];
        float c = cellParams[2];
        float alpha = cellParams[3];
        float beta = cellParams[4];
        float gamma = cellParams[5];
        // Row 0 is edge a. Its z part, a cos(beta), fixes its angle to c; its y part makes its dot
        // product with row 1 equal ab cos(gamma); its x part gives it length a. For a = b = c = 5
        // with all angles pi/2, the matrix is 5 on the diagonal and about 0 elsewhere, so (0.5,
        // 0.5, 0.5) becomes about (2.5, 2.5, 2.5).
        cellMatrix[0][0] = sqrtOf(squareOf(a) * (squareOf(sinOf(beta)) - squareOf(cosOf(gamma) - cosOf(alpha) * cosOf(beta)) / squareOf(sinOf(alpha))));
        cellMatrix[0][1] = (a * cosOf(gamma) - a * cosOf(alpha) * cosOf(beta)) / sinOf(alpha);
        cellMatrix[0][2] = a * cosOf(beta);
        cellMatrix[1][0] = 0.0F;
        // Row 1 is edge b. It lies in the y-z plane at angle alpha to c, which lies along z.
        cellMatrix[1][1] = b * sinOf(alpha);
        cellMatrix[1][2] = b * cosOf(alpha);
        cellMatrix[2][0] = 0.0F;
        cellMatrix[2][1] = 0.0F;
        cellMatrix[2][2] = c;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++)
                inverseMatrix[i][j] = cellMatrix[i][j];

        }

        // withRhs is 0, so rhs is left untouched and only inverseMatrix changes.
        invertMatrix(inverseMatrix, 3, 3, rhs, 0);
        // Each of the eight rows of screen.cube is mapped like a point, row vector times
        // cellMatrix, into screen.vertices.
        for (int i = 0; i < 8; i++) {
            float corner[] = new float[3];
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 3; j++)
                    corner[k] += cellMatrix[j][k] * (float) screen.cube[i][j];

            }

            for (int k = 0; k < 3; k++)
                screen.vertices[i][k] = corner[k];

            // Column 3 records corner number i, so it stays with the coordinates in whatever order
            // the rows are later put.
            screen.vertices[i][3] = i;
        }

        // Points are only compared against the bounds, never reset here. Callers must set the
        // bounds to 999 and -999 first, as loadFile and loadPoints do.
        for (int i = 0; i < pointCount; i++) {
            float point[] = {
            screen.points[i][0], screen.points[i][1], screen.points[i][2]
            };
            float rotated[] = new float[3];
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 3; j++)
                    rotated[k] += cellMatrix[j][k] * point[j];

            }

            for (int k = 0; k < 3; k++)
                screen.points[i][k] = rotated[k];

            if (screen.points[i][0] < minX)
                minX = screen.points[i][0];
            if (screen.points[i][0] > maxX)
                maxX = screen.points[i][0];
            if (screen.points[i][1] < minY)
                minY = screen.points[i][1];
            if (screen.points[i][1] > maxY)
                maxY = screen.points[i][1];
            if (screen.points[i][2] < minZ)
                minZ = screen.points[i][2];
            if (screen.points[i][2] > maxZ)
                maxZ = screen.points[i][2];
        }

    }

    /**
     * With isDirection true, (u,v,w) is a direction and maps like a point: row vector times
     * cellMatrix. With isDirection false, (h,k,l) is a plane. With x = f*M, the plane h.f = const is
     * x.(M^-1 h) = const, so its normal is the inverse times h as a column.
     */
    float[] transformVector(float u, float v, float w, boolean isDirection) {
        float input[] = {
        u, v, w
        };
        float result[] = new float[3];
        // Both matrices come from computeOrientation, so a file must have been loaded before any
        // orientation is applied.
        if (!isDirection) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++)
                    result[i] += inverseMatrix[i][j] * input[j];

            }

            return result;
        }
        for (int k = 0; k < 3; k++) {
            for (int l = 0; l < 3; l++)
                result[k] += cellMatrix[l][k] * input[l];

        }

        return result;
    }

    static double asinOf(double d) {
        return (float) Math.asin(d);
    }

    boolean isOdd(int i) {
        if (i % 2 == 0)
            return false;
        return true;
    }

    // in-place Gauss-Jordan inversion with full pivoting
    int invertMatrix(float matrix[][], int size, int n, float rhs[], int withRhs) {
        // size sets the array lengths and n is the working dimension. This class passes 3 for
        // both.
        int pivotUsed[] = new int[size];
        int swaps[][] = new int[size][2];
        float pivots[] = new float[size];
        int col = 0;
        int row = 0;
        float det = 1.0F;
        for (int i = 0; i < n; i++)
            pivotUsed[i] = 0;

        for (int i = 0; i < n; i++) {
            float entry = 0.0F;
            for (int j = 0; j < n; j++) {
                if (pivotUsed[j] == 1)
                    continue;
                for (int k = 0; k < n; k++)
                    if (pivotUsed[k] - 1 > 0) {
                        System.out.println("escaped INVERSE_MATRIX");
                        return 0;
                    } else if (pivotUsed[k] - 1 < 0 && absOf(entry) <= absOf(matrix[j][k])) {
                        row = j;
                        col = k;
                        entry = matrix[j][k];
                    }

            }

            pivotUsed[col]++;
            // Swapping row into place col puts the pivot on the diagonal. Each swap flips the sign
            // of the determinant.
            if (row != col) {
                det = -det;
                for (int k = 0; k < n; k++) {
                    entry = matrix[row][k];
                    matrix[row][k] = matrix[col][k];
                    matrix[col][k] = entry;
                }

                if (withRhs != 0) {
                    entry = rhs[row];
                    rhs[row] = rhs[col];
                    rhs[col] = entry;
                }
            }
            swaps[i][0] = row;
            swaps[i][1] = col;
            // A zero pivot divides by zero, which in float arithmetic gives infinities or NaN
            // rather than an exception.
            pivots[i] = matrix[col][col];
            det *= pivots[i];
            // Setting the diagonal to 1 before dividing leaves 1/pivot there, which is the
            // inverse's entry. A 1x1 matrix [4] ends as [0.25].
            matrix[col][col] = 1.0F;
            for (int k = 0; k < n; k++)
                matrix[col][k] = matrix[col][k] / pivots[i];

            if (withRhs != 0)
                rhs[col] /= pivots[i];
            // Removes the pivot column from every other row, using the pivot row already divided
            // by the pivot.
            for (int j = 0; j < n; j++) {
                if (j == col)
                    continue;
                entry = matrix[j][col];
                // The pivot column is zeroed first, so after the subtraction it holds -entry/pivot,
                // the inverse entry.
                matrix[j][col] = 0.0F;
                for (int k = 0; k < n; k++)
                    matrix[j][k] -= matrix[col][k] * entry;

                if (withRhs != 0)
                    rhs[j] -= rhs[col] * entry;
            }

        }

        // Undoes the recorded swaps in reverse order, on columns rather than rows. This turns the
        // inverse of the row-swapped matrix into the inverse of the original.
        for (int i = 0; i < n; i++) {
            int step = n - i - 1;
            if (swaps[step][0] != swaps[step][1]) {
                int swapRow = swaps[step][0];
                int swapCol = swaps[step][1];
                for (int j = 0; j < n; j++) {
                    float entry = matrix[j][swapRow];
                    matrix[j][swapRow] = matrix[j][swapCol];
                    matrix[j][swapCol] = entry;
                }

            }
        }
        return 0;
    }

    public void actionPerformed(ActionEvent actionevent) {
        // Each test compares references with the literal label given to addMenuItem, so a label
        // built at run time would match nothing. Several tests are separate ifs, so all of them
        // are checked for each command.
        String command = actionevent.getActionCommand();
        if (command == "Quit")
            dispose();
        if (command == "Exit") {
            dispose();
            System.exit(0);
        }
        if (command == "open file") {
            String path = "?";
            // The chooser starts in a directory named xrd_path, resolved against the working
            // directory.
            File file = new File("xrd_path");
            fileChooser.setCurrentDirectory(file);
            fileChooser.setFileFilter(jfmFilter);
            JPanel jpanel = new JPanel();
            int returnVal = fileChooser.showOpenDialog(jpanel);
            // 0 is JFileChooser.APPROVE_OPTION. On cancel, path stays "?" and nothing loads.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                path = fileChooser.getSelectedFile().getAbsolutePath();
                // The title changes only when a file is approved. The path then decides whether a
                // load follows.
                setTitle("JFMAP - " + fileChooser.getSelectedFile().getName());
            }
            if (path != "?") {
                filePath = path;
                loadFile(filePath);
            }
        }
        if (command == "reload")
            loadFile(filePath);
        // view file does nothing until a load has completed and set dataLoaded.
        if (command == "view file" && dataLoaded)
            try {
                new JSV_EDIT(filePath, "view file", 10, 35, false);
            } catch (IOException ex) {
                System.out.println("I/O error!\n");
            }
        if (command == "fit to screen")
            fitToScreen();
        if (command == "cell box") {
            cellBoxVisible = !cellBoxVisible;
            screen.repaint();
        }
        if (command == "save as GIF")
            saveGif(filePath);
        if (command == "save as PS") {
            GET_FN_FAC get_fn_fac = new GET_FN_FAC(this, "save as *.PS (b/w)", "XRD", TEXT);
            // The flag is cleared before the dialog opens, whether or not the user then confirms.
            screen.outlineFlag = false;
            if (get_fn_fac.okPressed)
                WRITE_PS(get_fn_fac.text, get_fn_fac.fac, get_fn_fac.title);
        }
        if (command == "zoom  50%") {
            screen.scaleDefault = 50;
            screen.scalePercent = 50;
            // setValue fires the zoom listener when the value changes, which writes the same
            // percent again and repaints.
            zoomSlider.setValue(50);
            screen.repaint();
        }
        if (command == "zoom  75%") {
            screen.scaleDefault = 75;
            screen.scalePercent = 75;
            zoomSlider.setValue(75);
            screen.repaint();
        }
        if (command == "zoom 100%") {
            screen.scaleDefault = 100;
            screen.scalePercent = 100;
            zoomSlider.setValue(100);
            screen.repaint();
        }
        if (command == "zoom 150%") {
            screen.scaleDefault = 150;
            screen.scalePercent = 150;
            zoomSlider.setValue(150);
            screen.repaint();
        }
        if (command == "zoom 200%") {
            screen.scaleDefault = 200;
            screen.scalePercent = 200;
            zoomSlider.setValue(200);
            screen.repaint();
        }
        // Axis numbers 1, 2 and 3 are X, Y and Z, matching the menu labels.
        if (command == "around X:  90 deg")
            screen.rotate(1, 90D);
        if (command == "around X: -90 deg")
            screen.rotate(1, -90D);
        if (command == "around Y:  90 deg")
            screen.rotate(2, 90D);
        if (command == "around Y: -90 deg")
            screen.rotate(2, -90D);
        if (command == "around Z:  90 deg")
            screen.rotate(3, 90D);
        if (command == "around Z: -90 deg")
            screen.rotate(3, -90D);
        if (command == "around X:  custom") {
            float angle = (float) askAngle("angle [deg]");
            screen.rotate(1, angle);
        }
        if (command == "around Y:  custom") {
            float angle = (float) askAngle("angle [deg]");
            screen.rotate(2, angle);
        }
        if (command == "around Z:  custom") {
            // Only the Z rotation negates the entered angle, so entering 30 passes -30 to the
            // panel.
            float angle = -(float) askAngle("angle [deg]");
            screen.rotate(3, angle);
        }
        if (command == "dots") {
            plotStyle = 1;
            screen.repaint();
        }
        if (command == "boxes") {
            plotStyle = 2;
            screen.repaint();
        }
        if (command == " 0 %") {
            thresholdLevel = 0.0F;
            // Moving the slider fires its listener, which recomputes the same fraction from the
            // slider value.
            thresholdSlider.setValue(0);
            screen.repaint();
        }
        if (command == "10 %") {
            thresholdLevel = 0.1F;
            thresholdSlider.setValue(10);
            screen.repaint();
        }
        if (command == "20 %") {
            thresholdLevel = 0.2F;
            thresholdSlider.setValue(20);
            screen.repaint();
        }
        if (command == "30 %") {
            thresholdLevel = 0.3F;
            thresholdSlider.setValue(30);
            screen.repaint();
        }
        if (command == "40 %") {
            thresholdLevel = 0.4F;
            thresholdSlider.setValue(40);
            screen.repaint();
        }
        if (command == "50 %") {
            thresholdLevel = 0.5F;
            thresholdSlider.setValue(50);
            screen.repaint();
        }
        if (command == "60 %") {
            thresholdLevel = 0.6F;
            thresholdSlider.setValue(60);
            screen.repaint();
        }
        if (command == "70 %") {
            thresholdLevel = 0.7F;
            thresholdSlider.setValue(70);
            screen.repaint();
        }
        if (command == "80 %") {
            thresholdLevel = 0.8F;
            thresholdSlider.setValue(80);
            screen.repaint();
        }
        if (command == "90 %") {
            thresholdLevel = 0.9F;
            thresholdSlider.setValue(90);
            screen.repaint();
        }
        if (command == "sliders") {
            // The panel is added to or removed from the North slot, then the frame is shown again
            // and the map repainted.
            slidersVisible = !slidersVisible;
            if (slidersVisible) {
                getContentPane().add("North", sliderPanel);
                show();
                screen.repaint();
            } else {
                getContentPane().remove(sliderPanel);
                show();
                screen.repaint();
            }
        }
        // Each fixed orientation item fills the field with its indices and then runs the same
        // steps as the orient button.
        if (command == "1 0 0") {
            orientField.setText("1 0 0");
            orientation[0] = 1.0F;
            orientation[1] = 0.0F;
            orientation[2] = 0.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "0 1 0") {
            orientField.setText("0 1 0");
            orientation[0] = 0.0F;
            orientation[1] = 1.0F;
            orientation[2] = 0.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "0 0 1") {
            orientField.setText("0 0 1");
            orientation[0] = 0.0F;
            orientation[1] = 0.0F;
            orientation[2] = 1.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "1 1 0") {
            orientField.setText("1 1 0");
            orientation[0] = 1.0F;
            orientation[1] = 1.0F;
            orientation[2] = 0.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "0 1 1") {
            orientField.setText("0 1 1");
            orientation[0] = 0.0F;
            orientation[1] = 1.0F;
            orientation[2] = 1.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "1 0 1") {
            orientField.setText("1 0 1");
            orientation[0] = 1.0F;
            orientation[1] = 0.0F;
            orientation[2] = 1.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "1 1 1") {
            orientField.setText("1 1 1");
            orientation[0] = 1.0F;
            orientation[1] = 1.0F;
            orientation[2] = 1.0F;
            screen.axisString = orientField.getText();
            boolean isDirection = true;
            if (modeCombo.getSelectedIndex() == 1)
                isDirection = false;
            orientation = transformVector(orientation[0], orientation[1], orientation[2], isDirection);
            loadPoints(pointCount);
            screen.rotateAboutAxis(orientation);
            if (rotationSteps > 0)
                screen.rotate(1, 0.0D);
        }
        if (command == "print")
            screen.showPrintDialog();
    }

    /**
     * Runs as a standalone program, so closing the window or choosing Exit ends the JVM. The
     * optional first argument becomes the file to load.
     */
    public static void main(String args[]) {
        standalone = true;
        if (args.length > 0) {
            filePath = args[0];
            // The test looks for ".xrd" or ".XRD" anywhere in the path. "sample" becomes
            // "sample.xrd", while "data.xrd" is left as it is.
            if (filePath.indexOf(".xrd") == -1 && filePath.indexOf(".XRD") == -1)
                filePath = filePath + ".xrd";
            System.out.println("loading " + filePath + " ...");
        }
        new JVIEW();
    }

}
