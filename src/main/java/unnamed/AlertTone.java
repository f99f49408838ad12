/*
 * Plays a short five-note tone sequence on the device tone player at the application's audio
 * volume. The player lives in a field while it sounds, and the class listens to it: at end of
 * media playerUpdate closes it and clears the field. getPlayer exposes that field, so a caller can
 * skip play while a tone is still sounding.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Plays an alert tone when new message arrives.
 *
 */
public class AlertTone
    implements PlayerListener
{
    /**
     * Non-null only between a play call that created the player and the end-of-media event.
     */
    private Player player;
    private final MainView view;


    AlertTone(
        final MainView view )
    {
        this.view = view;
    }


    /**
     * Plays a beep.
     */
    public void play()
    {
        // The volume goes into the sequence after SET_VOLUME, where ToneControl takes values from
        // 0 to 100.
        byte volume = (byte)this.view.app.getAudioVolume();

        // ToneControl counts tempo in steps of four, so 15 gives 60 beats per minute. At the
        // default resolution of 64, a duration of 8 is an eighth note, half a second, and the
        // closing 32 is a half note, two seconds.
        final byte TEMPO_VALUE = 15;
        final byte DURATION = 8;
        final byte C3 = (byte)( ToneControl.C4 + 20 );
        final byte D3 = (byte)( C3 + 2 );
        final byte E3 = (byte)( C3 + 4 );
        final byte A2 = (byte)( C3 - 12 );
        final byte F2 = (byte)( C3 - 5 );

        byte[] tones = new byte[]
        {
            ToneControl.VERSION,
            1,
            ToneControl.TEMPO,
            TEMPO_VALUE,
            ToneControl.BLOCK_START,
            0,
            ToneControl.SET_VOLUME,
            volume,
            D3,
            DURATION,
            E3,
            DURATION,
            C3,
            DURATION,
            A2,
            DURATION,
            F2,
            32,
            ToneControl.BLOCK_END,
            0,
            ToneControl.PLAY_BLOCK,
            0
        };


        try
        {
            // Any failure to create, realize or start the player is caught below, and then no tone
            // plays.
            this.player = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR );
            this.player.addPlayerListener( this );
            this.player.realize();

            ToneControl control = (ToneControl)this.player.getControl(
                "ToneControl" );
            control.setSequence( tones );
            this.player.start();
        }
        catch( Exception ex )
        {
        }
    }


    /**
     * Gets triggered when tone finished.
     */
    public void playerUpdate(
        final Player player,
        final String type,
        final Object rec )
    {
        // Clearing the field lets getPlayer report null, so the next new-message event may play
        // again.
        if( END_OF_MEDIA.equals( type ) )
        {
            player.close();
            this.player = null;
        }
    }


    /**
     * Returns the player of the tone currently playing, or null.
     */
    public static Player getPlayer(
        final AlertTone tone )
    {
        return tone.player;
    }
}
