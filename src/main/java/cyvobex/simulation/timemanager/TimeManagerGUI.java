package cyvobex.simulation.timemanager;

import cyvobex.simulation.global.Constants.RequestedExclusiveSynchronousSimulationAction;
import cyvobex.simulation.global.Constants.SimulationStartAction;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Main window of the simulation server: the simulation clock and the controls of the time manager. Its methods
 * can be called from any thread; the window is updated on the Swing thread.
 */
public class TimeManagerGUI {

    private final TimeManagerAgent owner;
    private final JFrame frame = new JFrame("Time Manager");
    private final JLabel timeLabel = new JLabel("0", SwingConstants.CENTER);
    private final JLabel statusLabel = new JLabel("Waiting for configuration");
    private final JButton pauseButton = new JButton("Pause");
    private final JComboBox<String> speedBox = new JComboBox<String>();
    private final JButton startButton = new JButton("Start scenario");
    private final JButton planButton = new JButton("Plan phase");
    private final JButton replayButton = new JButton("Replay");
    private final JButton resetButton = new JButton("Reset");
    /**
     * Speed codes of the items of the speed selector.
     */
    private final ArrayList<Integer> speedCodes = new ArrayList<Integer>();
    private boolean allowFastSimulation = false;
    private boolean allowReplay = false;
    private boolean replayEnabled = false;
    /**
     * True while the window sets the speed selector itself.
     */
    private boolean updatingSpeed = false;

    /**
     * Creates and shows the window; must be called on the Swing thread.
     */
    public TimeManagerGUI(TimeManagerAgent owner) {
        this.owner = owner;
        timeLabel.setFont(timeLabel.getFont().deriveFont(Font.BOLD, 28f));

        JCheckBox autoStartBox = new JCheckBox("Autostart", owner.autostart);
        JCheckBox autoCycleBox = new JCheckBox("Autocycle", owner.autocycle);
        JButton showACButton = new JButton("Show container");

        pauseButton.addActionListener(e -> owner.pauseButtonPressed());
        // Changes made by the window itself are not passed to the owner. The index is -1 while the
        // selector is empty.
        speedBox.addActionListener(e -> {
            int index = speedBox.getSelectedIndex();
            if (!updatingSpeed && index >= 0) {
                owner.updateSimulationSpeed(speedCodes.get(index));
            }
        });
        startButton.addActionListener(e -> owner.startScenarioButton());
        planButton.addActionListener(e -> owner.startPlanPhaseButton());
        replayButton.addActionListener(e -> owner.startReplayButton());
        resetButton.addActionListener(e -> owner.resetScenarioButton());
        autoStartBox.addActionListener(e -> owner.autoStartChanged(autoStartBox.isSelected()));
        autoCycleBox.addActionListener(e -> owner.autoCycleChanged(autoCycleBox.isSelected()));
        showACButton.addActionListener(e -> owner.showAC());
        // All controls stay disabled until the first configuration arrives.
        enableButtons(false);
        pauseButton.setEnabled(false);

        JPanel controls = new JPanel(new GridLayout(0, 3, 4, 4));
        controls.add(pauseButton);
        controls.add(new JLabel("Speed:", SwingConstants.RIGHT));
        controls.add(speedBox);
        controls.add(startButton);
        controls.add(planButton);
        controls.add(replayButton);
        controls.add(resetButton);
        controls.add(autoStartBox);
        controls.add(autoCycleBox);
        controls.add(showACButton);

        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.add(timeLabel, BorderLayout.NORTH);
        panel.add(controls, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);

        // closing the main window ends the whole simulation
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window does not close the frame itself; only killAll is called.
                TimeManagerGUI.this.owner.killAll();
            }
        });
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Sets the speeds that can be selected and the enabled controls of a new configuration.
     */
    public void configurationUpdated(final int slowestSpeed, final int fastestSpeed, final int defaultSpeed,
            final boolean allowAsMuchAsPossibleSpeed, final boolean allowFastSimulation, final boolean allowReplay,
            boolean showUTCTime) {
        SwingUtilities.invokeLater(() -> {
            this.allowFastSimulation = allowFastSimulation;
            this.allowReplay = allowReplay;
            // removeAllItems, addItem and setSelectedIndex fire action events; the flag keeps them
            // from reaching the owner as speed changes.
            updatingSpeed = true;
            speedCodes.clear();
            speedBox.removeAllItems();
            // codes -1 and 0 are not used: slower than 1 is -2, -3 and so on
            for (int code = slowestSpeed; code <= fastestSpeed; code++) {
                // Example: slowest -3 and fastest 4 give the codes -3, -2, 1, 2, 3 and 4.
                if (code < -1 || code > 0) {
                    speedCodes.add(code);
                    speedBox.addItem(speedText(code));
                }
            }
            if (allowAsMuchAsPossibleSpeed) {
                // Integer.MAX_VALUE is the code of the as-much-as-possible speed and is always the
                // last item.
                speedCodes.add(Integer.MAX_VALUE);
                speedBox.addItem(speedText(Integer.MAX_VALUE));
            }
            // If defaultSpeed is not in the list, indexOf returns -1 and the selection is cleared.
            speedBox.setSelectedIndex(speedCodes.indexOf(defaultSpeed));
            updatingSpeed = false;
            pauseButton.setEnabled(true);
            enableButtons(true);
        });
    }

    /**
     * Enables the replay button, if replay is allowed, after a simulation has ended.
     */
    public void enableReplayButtonAfterSimulation() {
        SwingUtilities.invokeLater(() -> {
            // Replay stays disabled if the last configuration did not allow it.
            replayEnabled = allowReplay;
            replayButton.setEnabled(replayEnabled);
        });
    }

    /**
     * Shows the status of the simulation.
     *
     * @param status        the running simulation, or null
     * @param paused        paused by the user
     * @param editingPaused paused by an editor
     * @param pendingAction the exclusive action in progress, or null
     * @param speedCode     the speed code
     */
    public void setSimulationStatus(final SimulationStartAction status, final boolean paused, final boolean editingPaused,
            final RequestedExclusiveSynchronousSimulationAction pendingAction, final int speedCode) {
        SwingUtilities.invokeLater(() -> {
            String text = (status == null) ? "No scenario" : status.name();
            if (paused) {
                text += ", paused";
            }
            if (editingPaused) {
                text += ", editing pause";
            }
            if (pendingAction != null) {
                text += ", processing " + pendingAction.name();
            }
            statusLabel.setText(text + ", speed " + speedText(speedCode));
            pauseButton.setText(paused ? "Resume" : "Pause");
            // A speed code that is not in the selector leaves the current selection as it is.
            int index = speedCodes.indexOf(speedCode);
            // The selector is set only on a change, and with the flag raised, so the owner is not
            // sent back its own speed.
            if (index >= 0 && index != speedBox.getSelectedIndex()) {
                updatingSpeed = true;
                speedBox.setSelectedIndex(index);
                updatingSpeed = false;
            }
            // Buttons stay disabled while an exclusive action is in progress, and before any
            // configuration, when the list is empty.
            enableButtons(pendingAction == null && !speedCodes.isEmpty());
        });
    }

    /**
     * Shows the simulation time.
     */
    public void setCurrentTimeText(final String text) {
        SwingUtilities.invokeLater(() -> timeLabel.setText(text));
    }

    /**
     * Closes the window.
     */
    public void dispose() {
        SwingUtilities.invokeLater(() -> frame.dispose());
    }

    private void enableButtons(boolean enabled) {
        startButton.setEnabled(enabled);
        // The plan button needs fast simulation to be allowed by the configuration.
        planButton.setEnabled(enabled && allowFastSimulation);
        // The replay button needs replayEnabled, which only enableReplayButtonAfterSimulation
        // sets.
        replayButton.setEnabled(enabled && replayEnabled);
        resetButton.setEnabled(enabled);
    }

    private static String speedText(int speedCode) {
        if (speedCode == Integer.MAX_VALUE) {
            return "max";
        }
        // Example: -4 gives "1/4x" and 3 gives "3x".
        return (speedCode < 0) ? "1/" + (-speedCode) + "x" : speedCode + "x";
    }
}
