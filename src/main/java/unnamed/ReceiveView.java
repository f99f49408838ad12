/*
 * Inbox screen. It lists received messages newest first, and from it the user opens a message
 * body, deletes, replies, forwards or saves the sender to the address book. fillList loads each
 * stored message through loadMessage, which decodes it and deletes any that is not a payload
 * message. Each row's message id, store index and record id go into parallel vectors that the
 * commands read by row. Selecting a row builds a detail form in showBody, and appendBody walks the
 * payload's typed sections: it shows text and scaled images and plays audio with this view as
 * player listener. Incoming messages trigger refresh unless a body is open, which the busy flag
 * tracks; currentCommand decides whether display shows the body or the list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Displays and manages received messages in inbox.
 */
public class ReceiveView 
    extends List
    implements ScreenView,
               PlayerListener,
               MessageListener
{
    /**
     * Messages are read from this store by index and removed by the message id and record id pair.
     */
    private Inbox store;
    /**
     * This back command sits on the detail form and returns to the list. The list itself uses
     * Controller.backCommand, which leaves the screen through the controller.
     */
    private static final Command backCommand = new Command(
        Strings.getString( "cmd.back" ),
        Command.BACK, 
        1 );
    private static final Command deleteCommand = new Command(
        Strings.getString( "cmd.delete" ), 
        Command.OK,
        3 );
    private static final Command replyCommand = new Command(
        Strings.getString( "cmd.reply" ), 
        Command.OK,
        4 );
    private static final Command forwardCommand = new Command(
        Strings.getString( "cmd.forward" ), 
        Command.OK,
        4 );
    private static final Command addToBookCommand = new Command(
        Strings.getString( "cmd.add.address.book" ), 
        Command.OK,
        4 );

    /**
     * display reopens the body while currentCommand is SELECT_COMMAND. The end of playback and the
     * audio error path set it back to null.
     */
    private Command currentCommand = null;
    private Command previousCommand = null;

    /**
     * These three vectors run parallel to the list rows in display order: row i maps to
     * messageIds[i], indices[i] and recordIds[i].
     */
    private final Vector messageIds = new Vector();
    private final Vector indices = new Vector();
    private final Vector recordIds = new Vector(); 
    /**
     * The message last loaded for select, reply or forward; showBody and appendBody read from it.
     */
    private PayloadMessage selected;

    private final String msgLabel = 
        Strings.getString( "view.recv.msg" );
    private final String fromLabel = 
        Strings.getString( "view.recv.from" );
    private final String sizeLabel = 
        Strings.getString( "view.recv.sz" );
    private final String dateLabel = 
        Strings.getString( "view.recv.date" );
    /**
     * Form position of the audio label, or -1 when the current form has none. All audio sections
     * of one message share a single label.
     */
    private int audioIndex = -1;
    private StringItem audioItem;

    private Controller app;

    private FenlenixConnection connection;

    /**
     * True while a message body is shown, so arriving messages do not rebuild the list behind it.
     * fillList, and a failed search unpack, set it back to false.
     */
    private boolean busy = false;

    
    /**
     * Constructor.
     */
    public ReceiveView( 
        final Controller app, 
        final Inbox store )
    {
        // In an implicit list, picking a row sends SELECT_COMMAND to the command listener.
        super( Strings.getString( "view.recv.title" ), 
               List.IMPLICIT );

        this.app = app;
        this.connection = this.app.getConnection();
        this.store = store;

        try
        {
            // When this throws, the view gets no arrival notices, and the list changes only
            // through commands.
            this.app.getConnection().setMessageListener( this );
        }
        catch( IOException ex )
        {
            // ignored
        }
    }


    /**
     * Display messages stored in inbox.
     */
    public void display()
    {
        // Loading errors are logged here, not thrown, so callers of refresh see no exception.
        try
        {
            if ( currentCommand == SELECT_COMMAND )
            {
                showBody();
            }
            else
            {
                this.fillList();
            }
        }
        catch ( Exception ex )
        {
            Util.log(
                -2,
                "ReceiveView",
                "display",
                ex );
        }
    }

    /**
     * Fills the list with the messages of the inbox.
     * 
     * @throws ProtocolException
     * @throws java.io.IOException
     */
    private void fillList()
        throws ProtocolException, IOException
    {
        // Reaching the list means no body is open, so arrivals may refresh again.
        busy = false;

        // The status value is used as the message count; store indices run from 0 to count-1.
        int count = this.store.getStatus();

        // Message commands appear only when there is a message. Back is always added, and
        // clearList leaves it in place.
        if ( count != 0 )
        {
            this.addCommand( deleteCommand );
            this.addCommand( replyCommand );
            this.addCommand( forwardCommand );
            this.addCommand( addToBookCommand );
        }
        this.addCommand( Controller.backCommand );

        this.messageIds.removeAllElements();
        this.indices.removeAllElements();
        this.recordIds.removeAllElements();

        // Show latest messages first
        for ( int index = count - 1; index >= 0; index-- )
        {
            // Counting down puts the highest store index first: with 3 messages, rows 0, 1 and 2
            // hold indices 2, 1 and 0.
            PayloadMessage msg = loadMessage( index );

            // A message of another type was deleted, which moves the later ones: start again.
            if ( msg == null )
            {
                // A rebuild happens only if the store shrank, so each recursive pass has fewer
                // messages and the recursion ends. Otherwise the list stops at that entry.
                if ( store.getStatus() < count )
                {
                    clearList();
                    fillList();
                }
                return;
            }

            // Add list item
            String entry = formatDate( msg, false ) + " " +
                           msg.getProperty( "vip.ss.from" );
            // A row reads as a date and the sender, for example 14:05 and the sender for a message
            // from today, or 3.7 and the sender for one from 3 July.
            this.append( entry, null );

            // Remember message id, index and record id
            this.messageIds.addElement( msg.getSubject() );
            // The subject serves as the message id and the body as the record id, the pair that
            // store.remove takes.
            this.indices.addElement( new Integer( index ));
            this.recordIds.addElement( msg.getBody() );
        }
    }

    /**
     * Handles the list and message commands.
     */
    public void commandAction(
        final Command cmd,
        final Displayable disp )
    {
        // The command is saved before dispatch so display can tell whether a body is open.
        previousCommand = currentCommand;
        currentCommand = cmd;
        int index = this.getSelectedIndex();

        try
        {
            if ( cmd == SELECT_COMMAND )
            {
                // The index is -1 when nothing is selected, as in an empty list, and then select
                // does nothing.
                if ( index >= 0 )
                {
                    // indexAt turns the row into the store index, since rows run in reverse store
                    // order.
                    selected = this.loadMessage( this.indexAt( index ) );
                    this.showBody();
                }
            }
            else
            if ( cmd == deleteCommand )
            {
                if ( index >= 0 )
                {
                    // Removes by the row's message id and record id.
                    store.remove(
                        (String)messageIds.elementAt( index ),
                        recordIds.elementAt( index ) );
                    // The row is removed from the list and from the two id vectors together
                    // to keep them in step before the refresh rebuilds all of them.
                    this.delete( index );

                    messageIds.removeElementAt( index );
                    recordIds.removeElementAt( index );
                    // currentCommand is now deleteCommand, so refresh rebuilds the list rather
                    // than reopening the body.
                    this.refresh();

                    // Makes the list current again, which also replaces the detail form when
                    // delete was chosen there.
                    Display display = this.app.getDisplay();
                    display.setCurrent( this );
                }
            }
            else
            if ( cmd == Controller.backCommand )
            {
                //Go to previous screen
                app.commandAction( cmd, disp );                
            }
            else
            if ( cmd == replyCommand )
            {
                // Get selected message
                selected = loadMessage( this.indexAt( index ) );

                Vector recipients = new Vector();
                String from = (String)selected.getProperties()
                    .get("vip.ss.from");
                // Replies go to the sender property, or to the message address when that property
                // is absent.
                recipients.addElement( from == null ? 
                    selected.getAddress() : from );
                
                SendView sendView = new SendView(
                    app,
                    this, 
                    recipients, 
                    null );
                app.setScreen( sendView );
            }
            else
            if ( cmd == forwardCommand )
            {
                // Forwarding passes the payload bytes and no recipients.
                selected = loadMessage( this.indexAt( index ) );
                SendView sendView = new SendView(
                    app, 
                    this,
                    null, 
                    selected.getPayloadData() );
                app.setScreen( sendView );
            }
            else
            if ( cmd == backCommand )
            {
                // currentCommand is backCommand here, so refresh shows the list, and fillList
                // clears busy.
                this.refresh();
                Display dp = this.app.getDisplay();
                dp.setCurrent( this );
            }
            else
            if( cmd == addToBookCommand )
            {
                // Get sender of selected message
                String from = (String)loadMessage( this.indexAt( index ) )
                    .getProperties().get( "vip.ss.from");
                this.app.addContact( from );

                // The confirmation returns to whichever screen is current, the list or the detail
                // form.
                app.showAlert( 
                    Strings.getString( "view.recv.add.book.alert.title" ),
                    Strings.getString( "view.recv.add.book.alert" ),
                    AlertType.CONFIRMATION,
                    3000,
                    this.app.getDisplay().getCurrent(),
                    null );
            }
        }
        catch ( Exception ex )
        {
            // Any failure during a command is only logged.
            Util.log(
                -2,
                "ReceiveView",
                "commandAction",
                ex );
        }
    }

    /**
     * Restores the list when audio playback has finished.
     */
    public void playerUpdate(
        final Player player, 
        final String type, 
        final Object param )
    {
        // At end of audio the label shows the done text, this listener is detached and the player
        // closed. The command listener that appendBody removed is set back, so commands work
        // again.
        if ( PlayerListener.END_OF_MEDIA.equals( type ))
        {
            // Update UI
            if ( audioIndex != -1 )
            {
                audioItem.setText( Strings.getString( "view.recv.audio" ) +
                                 " " + Strings.getString( "cmd.done" ) + "\n" );
                audioIndex = -1;
            }

            player.removePlayerListener( this );
            this.setCommandListener( this );
            player.close();

            // Cleared so a later display shows the list and not the body.
            currentCommand = null;
        }
    }

    /**
     * Called to notify that a message has arrived.
     */
    public void notifyIncomingMessage(
        final MessageConnection connection )
    {
        // Skipped while busy, so an open message body is not replaced by the list.
        if ( !busy )
        {
            refresh();
        }
    }

    /**
     * Loads and decodes the message at the given store index.
     * 
     * @throws ProtocolException
     * @throws java.io.IOException
     */
    private PayloadMessage loadMessage(
        final int index )
        throws ProtocolException, IOException
    {
        // Returns null when the store has no entry at this index. A decoded message of another
        // type is also removed from the store and answered with null, which is why fillList checks
        // whether the count dropped.
        ProtocolMessage encoded = store.receive( 0, index );

        if ( encoded == null )
        {
            return null;
        }

        // Decode message
        ClientMessage full = MessageConverter.fromEncoded( encoded );
        // The encoded length is kept as a property so showBody can print the size.
        full.setProperty(
            "vip.ss.sz",
            encoded.getLength() + "" );

        if ( ! ( full instanceof PayloadMessage ) )
        {
            Util.log(
                -2,
                "ReceiveView",
                "loadMsg",
                "wrong type" );
            store.remove( full.getSubject(), full.getBody() );
            return null;
        }

        return (PayloadMessage)full;
    }

    /**
     * Maps a list position to the store index.
     */
    private int indexAt( final int i )
    {
        // Rows and indices line up because fillList adds to both in the same loop; the Integer is
        // unwrapped because Vector holds objects.
        return  ((Integer)this.indices.elementAt( i )).intValue();
    }

    /**
     * Format message date.
     */
    private String formatDate(
        final ClientMessage msg,
        final boolean showYear )
    { 
        // Day is written as day.month without padding, so 3 July is 3.7; hours and minutes are
        // zero-padded, so 9:05 becomes 09:05. A missing timestamp uses the current time.
        Calendar cal = Calendar.getInstance();
        Date date = msg.getTimestamp();
        cal.setTime( date == null ? new Date() : date );
        String day = cal.get( Calendar.DAY_OF_MONTH ) + "." +
                     ( cal.get( Calendar.MONTH ) + 1 );
        String hours = cal.get( Calendar.HOUR_OF_DAY ) + "";

        if ( hours.length() == 1 )
        {
            hours = "0" + hours;
        }

        String minutes = cal.get( Calendar.MINUTE ) + "";

        if ( minutes.length() == 1 )
        {
            minutes = "0" + minutes;
        }

        // With the year, the result is the time, then day.month.year.
        if ( showYear )
        {
            return hours + ":" + minutes +
                   " " + day + "." +
                   cal.get( Calendar.YEAR );
        }

        Calendar tc = Calendar.getInstance();
        tc.setTime( new Date() );
        String today = tc.get( Calendar.DAY_OF_MONTH ) + "." + ( tc.get( Calendar.MONTH )
              + 1 );

        // Only day and month are compared with today's. On a match the time alone is returned,
        // otherwise day.month.
        if ( day.equals( today ) )
        {
            // Date match - it's today
            return hours + ":" + minutes;
        }
        else
        {
            return day;
        }
    }

    /**
     * Shows the selected message.
     */
    private void showBody()
    {
        // Set first so arrivals cannot rebuild the list while the body is being built or shown.
        busy = true;

        String type = selected.getData();

        // A search reply carries a serialized contact table and opens the results view instead of
        // a detail form.
        if ( type.equals( "ss.search" ) )
        {
            Hashtable contacts = null;

            try 
            {
                contacts = HashtableSerializer.deserialize(
                    selected.getPayloadData() );
            }
            catch (IOException ioe) 
            {
                Util.log(
                    -2,
                    "ReceiveView",
                    "showBody",
                    "Cannot unpack user search report." );
                // Cleared because no body will be shown.
                busy = false;
                return;
            }

            SearchResultsView resultsView = new SearchResultsView(
                this.app,
                contacts );
            this.app.setScreen( resultsView );
            return;
        }

        Form msgFrm = new Form( Strings.getString( "view.recv.title" ) );

        Object from = selected.getProperties().get( "vip.ss.from" );

        if ( from == null )
        {
            from = "?";
        }

        msgFrm.append( fromLabel + ": " + from + "\n" );
        msgFrm.append( dateLabel + ": " + formatDate( selected, true ) + "\n" );
        msgFrm.append( sizeLabel + ": " +
                       selected.getProperty( "vip.ss.sz" ) + "\n" );
        msgFrm.append( " \n" );
        // Each opened message gets its own audio label.
        audioIndex = -1;

        try
        {
            // If the payload cannot be read, the sections already appended stay and a plain marker
            // is added.
            appendBody( selected, msgFrm );
        }
        catch ( IOException ex )
        {
            msgFrm.append( "IOException" );
        }

        // The form uses this view's own back command, which commandAction answers by showing the
        // list.
        msgFrm.addCommand( backCommand );
        msgFrm.addCommand( deleteCommand );
        msgFrm.addCommand( replyCommand );
        msgFrm.addCommand( forwardCommand );
        msgFrm.addCommand( addToBookCommand );
        msgFrm.setCommandListener( this );
        
        Display display = this.app.getDisplay();
        display.setCurrent( msgFrm );
    }


    /**
     * Append message body to form.
     */
    private void appendBody(
        final PayloadMessage message,
        final Form form )
        throws IOException
    {
        // Reads sections, each a type byte followed by its fields. The offset of embedded image or
        // audio bytes is data.length minus the bytes still available, which equals the stream
        // position.
        byte[] data = message.getPayloadData();

        ByteArrayInputStream bais = new ByteArrayInputStream( data )
        {
            public int position()
            {
                return this.pos;
            }


            public byte[] buffer()
            {
                return this.buf;
            }        
        };

        DataInputStream is = new DataInputStream( bais );

        boolean isEmpty = true;

        while ( true )
        {
            // read returns -1 at the end of the data, which falls to the default case and ends
            // parsing.
            int type = is.read();

            switch ( type )
            {
                // readUTF reads a two-byte length and then that many bytes of modified UTF-8.
                case 3:
                {
                    // Text
                    String text = is.readUTF();
                    form.append( text + "\n" );
                    isEmpty = false;

                    break;
                }

                // The layout is the name, a four-byte length, then the image bytes. The image is
                // decoded straight from data at the current offset, and skip then moves past those
                // bytes so the next type byte is read.
                case 1:
                {
                    // Image name
                    String name = is.readUTF();

                    // Image as bytes : len|body
                    int len = is.readInt();
                    Image image = Image.createImage(
                        data,
                        data.length - bais.available(),
                        len );
                    int w = image.getWidth();
                    int h = image.getHeight();
                    // A blank canvas is made only to read the full-screen size, and 5 pixels are
                    // kept as a margin.
                    Canvas can = new Canvas()
                    {
                        public void paint( 
                            final Graphics g )
                        {
                        }

                    };

                    int maxW = can.getWidth() - 5;
                    int maxH = can.getHeight() - 5;

                    // Wide images are limited by width, tall or square ones by height, and the
                    // aspect ratio is kept. For example, a 400x300 image with maxW 235 becomes
                    // 235x176, since 235*300/400 is 176.
                    if ( w > h )
                    {
                        if ( w > maxW )
                        {
                            image = BaseView.scaleImage( image, maxW, maxW * h / w );
                        }
                    }
                    else
                    {
                        if ( h > maxH )
                        {
                            image = BaseView.scaleImage( image, maxH * w / h, maxH );
                        }
                    }

                    ImageItem imgItm = new ImageItem(
                        null,
                        image,
                        ImageItem.LAYOUT_CENTER,
                        Strings.getString( "view.recv.err.cantdisp" ) );
                    bais.skip( len );
                    form.append( imgItm );
                    form.append( " \n" );
                    isEmpty = false;

                    break;
                }

                case 4:
                {
                    // Media type
                    String mediaType = is.readUTF();
                    // Commands are switched off while audio plays; playerUpdate or the media error
                    // path turns them back on.
                    setCommandListener( null );

                    // Only the first audio section adds a label; later ones reuse it.
                    if ( audioIndex == -1 )
                    {
                        audioItem = new StringItem(
                            "",
                            Strings.getString( "view.recv.audio" ) + "\n" );
                        audioIndex = form.append( audioItem );
                    }

                    int len = is.readInt();
                    Player player = null;

                    try
                    {
                        // The stream covers only this section: len bytes of data from the current
                        // offset.
                        ByteArrayInputStream mis = new ByteArrayInputStream(
                            data,
                            data.length - bais.available(),
                            len );
                        player = Manager.createPlayer( mis, mediaType );
                        player.realize();

                        VolumeControl volCntrl = (VolumeControl)player
                            .getControl( "VolumeControl" );

                        // VolumeControl takes levels from 0 to 100.
                        volCntrl.setLevel( this.app.getAudioVolume() );
                        player.addPlayerListener( this );
                        player.start();
                    }
                    catch ( MediaException ex )
                    {
                        if ( player != null )
                        {
                            player.close();
                        }
                        form.append( Strings.getString( "view.recv.err.audio" )
                                     + mediaType );
                        // Done, return control to user
                        this.setCommandListener( this );
                        // Cleared so display shows the list next time, as after normal playback.
                        currentCommand = null;
                    }
                    finally
                    {
                        // Done in finally, so the stream moves past the audio bytes whether or not
                        // playback started.
                        bais.skip( len );
                        isEmpty = false;
                    }

                    break;
                }

                // A 127 byte ends the content. A message with no text, image or audio section gets
                // the empty note.
                case 127:
                {
                    // End of content
                    if ( isEmpty )
                    {
                        form.append( Strings.getString( "view.recv.empty" ) );
                    }
                    return;
                }

                // Any other type byte, and the -1 end of data, stops parsing without the empty
                // note.
                default:
                {
                    // not supported
                    Util.log(
                        -2,
                        "ReceiveView",
                        "ReceiveView",
                        "not supported: " + type );
                    return;
                }
            }
        }
    }

    /**
     * Hide the view.
     */
    public void onPause()    
    {
    }


    /**
     * Refresh list.
     */
    public synchronized void refresh()
    {
        // Synchronized on the view, so two refresh calls never interleave their clear and fill
        // steps.
        this.clearList();
        this.display();
    }


    /**
     * Empties the list and removes the message commands; fillList adds them again when there are
     * messages.
     */
    private void clearList()
    {
        // Rows are deleted from the end, so each index stays valid as the list shrinks.
        for ( int i = this.size()-1; i >=0; i-- )
        {
            this.delete( i );
        }

        this.removeCommand( deleteCommand );
        this.removeCommand( replyCommand );
        this.removeCommand( forwardCommand );
        this.removeCommand( addToBookCommand );
    }


    /**
     * Set the focus.
     */
    public void listen()
    {
        // Makes this view the command listener again, also after playback switched it off.
        this.setCommandListener( this );
    }


    /**
     * Display the screen.
     */
    public void show()
    {
        // Makes the inbox list the current screen.
        Display display = this.app.getDisplay();
        display.setCurrent( this );
    }
}
