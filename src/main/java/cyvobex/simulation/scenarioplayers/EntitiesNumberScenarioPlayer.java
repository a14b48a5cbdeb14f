/*
 * Scenario player that shows two on-screen counters: the entities currently logged in and the
 * entities that have logged in since the last reset. setScenarioControl must run first, because it
 * creates the visual layer, builds the draw callback and subscribes to entity login and logout
 * updates. Each login or logout update changes a counter and then redraws. Starting, replaying or
 * resetting a scenario zeroes both counters and redraws, and dispose releases the layer and the
 * subscription.
 */
package cyvobex.simulation.scenarioplayers;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.scenariomanager.ScenarioControl;
import cyvobex.simulation.scenariomanager.ScenarioPlayer;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoListener;
import cyvobex.simulation.utils.visualization.DrawListener;
import cyvobex.simulation.utils.visualization.Graphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.OrthoScreenGraphics;
import cyvobex.simulation.utils.visualization.TextGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;
import cyvobex.simulation.utils.visualization.VisualModule;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.HashMap;

public class EntitiesNumberScenarioPlayer implements ScenarioPlayer
{
    /**
     * Layer name passed to VisualModule; the counters are drawn into this layer.
     */
    private static final String LAYER_NAME = "entnum";

    private VisualModule visualModule;
    private DrawListener drawListener;
    
    private ScenarioControl scenarioControl;
    
    private EntitiesInfoListener eiListener;
    
    /**
     * Incremented on login and decremented on logout with no lower bound, so it can go below zero
     * when logouts arrive for entities counted before a reset.
     */
    int currentEntities = 0;
    /**
     * Only incremented between resets, so it counts logins, including repeated logins of the same
     * entity.
     */
    int totalEntities = 0;

    public void setScenarioControl(final ScenarioControl scenarioControl, String agentName)
    {
        this.scenarioControl = scenarioControl;

        // prepare drawing
        try
        {
            // If construction throws, the exception is only printed and visualModule stays null;
            // dispose checks for that case.
            visualModule = new VisualModule(scenarioControl.getOwnerAgent(), "NON_RELATED", LAYER_NAME);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The callback reads both counters each time it draws, so a redraw after any counter
        // change shows the new values.
        drawListener = new DrawListener()
        {
            public Graphics drawGraphics()
            {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(3);
                nf.setMinimumFractionDigits(3);
                GroupGraphics gg = new GroupGraphics();
                
                // Labels sit at x=10 and values at x=100; the first row is at y=-40 and the second
                // row 15 units lower, at y=-55.
                TextGraphics text = new TextGraphics("current entities:", "Arial", Font.PLAIN, 12, Color.yellow, Color.black, TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP, false);
                TransformGraphics tg = new TransformGraphics(text, new double[]{10, -40, 0}, null, null);
                gg.addChild(tg);

                text = new TextGraphics(String.valueOf(currentEntities), "Arial", Font.PLAIN, 12, Color.yellow, Color.black, TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP, false);
                tg = new TransformGraphics(text, new double[]{100, -40, 0}, null, null);
                gg.addChild(tg);

                text = new TextGraphics("total entities:", "Arial", Font.PLAIN, 12, Color.yellow, Color.black, TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP, false);
                tg = new TransformGraphics(text, new double[]{10, -55, 0}, null, null);
                gg.addChild(tg);

                text = new TextGraphics(String.valueOf(totalEntities), "Arial", Font.PLAIN, 12, Color.yellow, Color.black, TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP, false);
                tg = new TransformGraphics(text, new double[]{100, -55, 0}, null, null);
                gg.addChild(tg);

                return new OrthoScreenGraphics(gg, 5);
            } // drawGraphics()
        };

        
        // The listener is kept in eiListener so that dispose can pass the same instance to
        // unsubscribe.
        scenarioControl.getDataUpdatesSubscriptionManager().subscribeEntitiesInfo(eiListener = new EntitiesInfoListener()
        {
            public void entityLogin(EntityRecord entityRecord)
            {
                currentEntities++;
                totalEntities++;
                try
                {
                    // Redraws so the new count appears; a failure is printed, and the counters
                    // keep their updated values.
                    visualModule.updateGraphics(null, drawListener);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } // entityLogin()

            public void entityLogout(EntityRecord entityRecord)
            {
                // Only the current count drops; the total keeps counting past logins.
                currentEntities--;
                try
                {
                    visualModule.updateGraphics(null, drawListener);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Passes the runnable on to the scenario control's event handling.
            public void addEvent(Runnable e)
            {
                scenarioControl.addEvent(e);
            }
        }); // EntitiesInfoListener
        
    } // setScenarioControl

    /**
     * Each resource is released and then set to null, so a second call does nothing.
     */
    public void dispose()
    {
        if (visualModule != null)
        {
            visualModule.dispose();
            visualModule = null;
        }

        if (eiListener != null)
        {
            scenarioControl.getDataUpdatesSubscriptionManager().unsubscribeEntitiesInfos(eiListener);
            eiListener = null;
        }
    }

    public void configurationUpdated(Configuration newConfiguration, HashMap<String, String> paramsString, HashMap<String, Double> paramsDouble, HashMap<String, Integer> paramsInteger, HashMap<String, Boolean> paramsBoolean, HashMap<String, Long> paramsLong, HashMap<String, InputStream> files, HashMap<String, Object> objects)
    {
    }

    public void postRegister()
    {
    }

    public void simulationTimestampUpdated(long time)
    {
    }

    /**
     * Reports the end of the scenario to the control at once, then zeroes both counters and
     * redraws the empty display.
     */
    public void startScenario(long startTime, boolean fastSimulation)
    {
        scenarioControl.endOfScenario(this);
        currentEntities = 0;
        totalEntities = 0;

        try
        {
            visualModule.updateGraphics(null, drawListener);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Behaves the same as startScenario.
     */
    public void startReplay(long startTime)
    {
        scenarioControl.endOfScenario(this);
        currentEntities = 0;
        totalEntities = 0;

        try
        {
            visualModule.updateGraphics(null, drawListener);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void endOfScenario(long endTime)
    {
    }

    /**
     * Zeroes both counters and redraws without notifying the control.
     */
    public void resetOfScenario()
    {
        currentEntities = 0;
        totalEntities = 0;

        try
        {
            visualModule.updateGraphics(null, drawListener);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
