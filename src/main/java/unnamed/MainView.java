/*
 * Main status screen. It shows the nickname, the inbox and outbox status, the connection status,
 * the traffic total and notes on missing capture support, and its menu opens the other screens. It
 * registers as the connection's event listener when built and in listen, and onPause removes it,
 * so events reach the main view only while it is registered. onEvent turns each event code into
 * status text, plays the alert tone and brings this view forward on new messages, and reports
 * errors. It then calls refresh, which rebuilds the form through buildItems. commandAction handles
 * the menu commands, swaps chat and no-chat as the flag changes, and passes any other command to
 * the controller.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessageConnection;

/**
 * Main form.
 */
public class MainView
    extends BaseView
    implements ConnectionListener
{
    /**
     * Priorities order the menu where the device sorts by them, with lower values first: new
     * message and receive 1, hide 2, chat 3, search 4, address book 5, invite 6, preferences 7,
     * help 8.
     */
    private static final Command newMessageCommand = new Command(
        Strings.getString( "cmd.newmsg" ),
        Command.SCREEN,
        1 );
    private static final Command receiveCommand = new Command(
        Strings.getString( "cmd.recv" ),
        Command.SCREEN,
        1 );
    private static final Command prefsCommand = new Command(
        Strings.getString( "cmd.pref" ),
        Command.SCREEN,
        7 );
    private static final Command inviteCommand = new Command(
        Strings.getString( "cmd.invite" ),
        Command.SCREEN,
        6 );
    private static final Command hideCommand = new Command(
        Strings.getString( "cmd.hide" ),
        Command.SCREEN,
        2 );
    private static final Command helpCommand = new Command(
        Strings.getString( "cmd.help" ),
        Command.SCREEN,
        8 );
    private static final Command addressBookCommand = new Command(
        Strings.getString( "cmd.address.book" ),
        Command.SCREEN,
        5 );
    private static final Command searchCommand = new Command(
        Strings.getString( "cmd.search" ),
        Command.SCREEN,
        4 );
    /**
     * chatCommand and noChatCommand share priority 3 because addMenuCommands and commandAction
     * only ever put one of them on the menu at a time.
     */
    private static final Command chatCommand = new Command(
        Strings.getString( "cmd.chat" ),
        Command.SCREEN,
        3 );
    private static final Command noChatCommand = new Command(
        Strings.getString( "cmd.nochat" ),
        Command.SCREEN,
        3 );

    /**
     * Holds the disconnected text until the first matching connection event replaces it;
     * buildItems prints it on each rebuild.
     */
    private String status = Strings.getString( "view.main.disconnected" );
    /**
     * One tone object per view, so its player field tells onEvent whether a tone is still playing.
     */
    private AlertTone tone = new AlertTone( this );

    /**
     * Constructor.
     */
    public MainView(
        final Controller app )
    {
        super( Strings.getString( "view.main.title" ), app );

        addMenuCommands();

        // Registering here means events reach this view even before listen is first called.
        app.getConnection().setEventListener( this );
    }

    /**
     * Adds commands in a fixed order. For the chat toggle the menu offers the opposite of the
     * current flag: with chat enabled, noChatCommand is shown to turn it off. Removing the other
     * command first has no effect when it is not present.
     */
    private void addMenuCommands()
    {
        addCommand( Controller.exitCommand );
        
        // Add an extra 'Exit' soft button for Nokia platforms
        String platform = System.getProperty( "microedition.platform" );
        // The null test covers devices that leave the platform property unset; indexOf returns -1
        // when the marker is absent.
        if ( platform != null && platform.indexOf( "NokiaN" ) != -1 )
        {
            addCommand( Controller.exitCommand );
        }
        
        addCommand( newMessageCommand );
        addCommand( receiveCommand );
        addCommand( hideCommand );

        if( super.app.isChatEnabled() )
        {
            removeCommand( chatCommand );
            addCommand( noChatCommand );
        }
        else
        {
            removeCommand( noChatCommand );
            addCommand( chatCommand );
        }

        addCommand( searchCommand );
        addCommand( addressBookCommand );

        addCommand( inviteCommand );
        addCommand( prefsCommand );
        addCommand( helpCommand );        
    }

    /**
     * Attaches the listener again each time this view becomes the screen: onPause detaches it,
     * also when the screen it leaves is another main view.
     */
    public void listen()
    {
        super.listen();
        app.getConnection().setEventListener( this );
    }

    public void onPause()
    {
        // Detaching the listener stops connection events from updating a view that is no longer
        // active; listen attaches it again when a main view is shown.
        app.getConnection().setEventListener( null );
    }

    /**
     * Appends the status summary to the form.
     */
    public void buildItems()
    {
        // All lines go into one buffer appended as a single string. A ProtocolException from the
        // model stops the build before append, so the form gets none of the text.
        StringBuffer buffer = new StringBuffer();

        try
        {
            buffer.append( "Tellio:" ).append( model.getNickname() ).append(
                "\n" ).append( "\n" );

            buffer
                .append( Strings.getString( "view.main.inbox" ) )
                .append( model.getInbox().getStatus() )
                .append( "\n" );
            buffer
                .append( Strings.getString( "view.main.outbox" ) )
                .append( model.getOutbox().getStatus() )
                .append( "\n" );

            buffer.append( Strings.getString( "view.main.status" ) );
            buffer.append( status );
            buffer.append( "\n" );

            // Sent and received bytes are summed and integer-divided by 1024. For example, 1536
            // plus 1000 bytes shows as 2 KB, and any total under 1024 shows as 0 KB.
            buffer
                .append( Strings.getString( "view.main.traffic" ) )
                .append(
                    ( model.getSentBytes() + model.getReceivedBytes() ) / 1024 )
                .append( " KB" )
                .append( "\n" );

            // Notes appear only for missing features; a device with both audio capture and
            // snapshots gets neither line.
            if ( !app.isAudioCaptureSupported() )
            {
                buffer.append( Strings.getString( "view.main.novoicerec" ) )
                    .append( "\n" );
            }

            if ( !app.isSnapshotSupported() )
            {
                buffer.append( Strings.getString( "view.main.novideorec" ) )
                    .append( "\n" );
            }

            append( buffer.toString() );
        }
        catch ( ProtocolException ex )
        {
            ex.printStackTrace();
            Util.log(
                -2,
                "MainView",
                "refresh",
                ex );
        }
    }

    /**
     * Gets triggered on events raised by connection.
     */
    public void onEvent(
        final MessageConnection conn,
        final AppException evt )
    {
        // Codes are tested in order. 2, -3 and 6 set fixed status texts. -4 shows a version error.
        // Any code other than -2 and 9 is treated as an error read from the cause. -2 and 9 put
        // the event's own text into the status.
        int type = evt.getCode();
        Throwable err = evt.getCause();
        
        if ( type == 2 )
        {
            status = Strings.getString( "view.main.connected" );
        }
        else
        if ( type == -3 )
        {
            status = Strings.getString( "view.main.disconnected" );
        }
        else
        if ( type == 6 )
        {
            status = Strings.getString( "view.main.newmsg" );

            // Plays only when no tone is active, so a burst of arrivals gives one tone rather than
            // overlapping players.
            if ( AlertTone.getPlayer( tone ) == null )
            {
                tone.play();
            }

            // Makes the main view current on each new message, whichever screen was shown before.
            Display display = Display.getDisplay ( this.app.getMidlet() );
            display.setCurrent( this );
        }
        else
        if ( type != -2 && 
             type != 9 )
        {
            if ( type == -4 )
            {
                this.app.showError( Strings.getString( "midlet.err.version" ) );
                // Returns before refresh, so the status text stays as it was.
                return;
            }
            else
            if ( err != null )
            {
                // With a null cause nothing is shown and only refresh runs. Otherwise the cause
                // message picks the reaction: storage-full text shows its own error, the timeout
                // prefix only changes the status, and any other cause is shown as is.
                String message = err.getMessage();
                if ( message != null && message.indexOf( "Storage full" ) != -1 )
                {
                    this.app.showError( Strings.getString( "view.main.store.full" ) );
                }
                else if ( message != null && message.startsWith( "C:TIMOUT" ) )
                {
                    this.status = "timeout";
                }
                else
                {
                    this.app.showError( "exception: " + evt.getCause() );
                }
            }    
        }
        else
        {
            status = evt.toString();
        }
        
        // Every path except the version error ends here, so the form shows the new status.
        this.refresh();
    }

    /**
     * Handles the menu commands.
     */
    public void commandAction(
        final Command cmd,
        final Displayable disp )
    {
        // Commands are compared by identity with the static instances. Anything unmatched, such as
        // the help form's back command, goes to the controller at the end.
        if ( cmd == newMessageCommand )
        {
            SendView sendView = new SendView(
                this.app,
                this,
                null,
                null );
            // The send view gets no recipients and no payload, and this view is passed as its
            // second argument.
            app.setScreen( sendView );
        }
        else
        if ( cmd == receiveCommand )
        {
            // Opens the inbox list over the connection's inbox.
            ReceiveView recv = new ReceiveView(
                this.app,
                this.app.getConnection().getInbox() );
            app.setScreen( recv );
        }
        else
        if ( cmd == prefsCommand )
        {
            SettingsForm settings = new SettingsForm( this.app );
            app.setScreen( settings );
        }
        else
        if ( cmd == inviteCommand )
        {
            InviteScreen cInvite = new InviteScreen( this.app );
            this.app.setScreen( cInvite );
        }
        else
        if ( cmd == hideCommand )
        {
            // Passing null to setScreen is the hide action.
            app.setScreen( null );
        }
        else
        if ( cmd == searchCommand )
        {
            SearchView searchView = new SearchView( this.app );
            app.setScreen( searchView );
        }
        else
        if ( cmd == chatCommand )
        {
            // If sendChatFlag fails, the flag, menu and status are left unchanged.
            if( !this.app.sendChatFlag( true ))
            {
                return;
            }

            // The flag is stored only after it was sent; the menu then swaps so the next choice
            // turns chat off.
            this.app.setChatEnabled( true );
            this.app.showAlert(
                Strings.getString( "view.main.chat.title" ),
                Strings.getString( "view.main.chat.avail" ),
                AlertType.INFO,
                Alert.FOREVER,
                this,
                null );  

            this.removeCommand( chatCommand );
            this.addCommand( noChatCommand );
        }
        else
        if ( cmd == noChatCommand )
        {
            if( !this.app.sendChatFlag( false ))
            {
                return;
            }

            this.app.setChatEnabled( false );
            this.app.showAlert(
                Strings.getString( "view.main.chat.title" ),
                Strings.getString( "view.main.chat.unavail" ),
                AlertType.INFO,
                Alert.FOREVER,
                this,
                null );  

            this.removeCommand( noChatCommand );
            this.addCommand( chatCommand );
        }
        else
        if ( cmd == helpCommand )
        {
            // The help string marks line breaks with '|', so a|b shows as two lines.
            String text = Strings.getString( "view.help.txt" );
                
            text = text.replace( '|', '\n' );
            
            Form helpForm =  new Form ( Strings.getString( "view.help.title" ) );
            helpForm.append( text );
            // This view listens to the help form, so its back command arrives here and, matching
            // nothing else, reaches the controller.
            helpForm.addCommand( Controller.backCommand );
            helpForm.setCommandListener( this );
            
            Display display = this.app.getDisplay();
            display.setCurrent( helpForm );
        }
        else
        if ( cmd == addressBookCommand )
        {
            try
            {
                // The browser object is not kept here. Any exception while creating it is only
                // printed.
                new AddressBookBrowser(
                    this.app.getMidlet(),
                    this,
                    this.model,
                    this,
                    Controller.backCommand,
                    null,
                    Strings.getAddressBookStrings() );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        else
        if ( disp instanceof AddressBookBrowser && 
             cmd == List.SELECT_COMMAND )
        {
            // A list selection inside the browser is handed to the browser's own commandAction,
            // with a null command.
            AddressBookBrowser abBrowser = (AddressBookBrowser)disp;
            abBrowser.commandAction( null, abBrowser);
        }
        else
        {
            this.app.commandAction( cmd, disp );
        }
    }
}
