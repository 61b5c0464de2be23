package com.sellevan.microedition.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//--------------------------------------------------------------------------------------------------------

/**
 * A graph-based state machine, where each state is represented
 * by a node in a graph.
 * <p>
 * Each node has a list of predecessors, and a list of successors,
 * which build a directed graph. An edge represents a possible
 * connection from a state node to another.
 * <p>
 * Be sure that <b>all</b> state nodes (or state machine model)
 * has a well-defined <i>entry point</i> and a well-defined <i>exit point</i>.
 */
public abstract class StateMachine extends GameView
{
    /**
     * Indexed by ID + 127, so the order must follow the IDs -127 to -124.
     */
    private static final String[]   stateNames = {
                                                    "INVALID",          /* -127 */
                                                    "TRANSITING",       /* -126 */
                                                    "ENTRY",            /* -125 */
                                                    "EXIT"              /* -124 */
                                                 };

    /**
     * The graph of state nodes.
     */
    private Vector  nodes;

    /**
     * The current state active in the FSM.
     * Is <code>null</code> there is no current node.
     */
    private Object[]    currentNode;

    /**
     * State ID of the state we navigate from.
     * Is <code>-127</code> if there is no transition.
     */
    private byte    transitionFrom;

    /**
     * State ID of the state we navigate to.
     * Is <code>-127</code> if there is no transition, or
     * is <code>-124</code> if a transition to the exit
     * point is in progress.
     */
    private byte    transitionTo;

    /**
     * The history of all the visited other than INVALID states
     * in this FSM
     */
    private byte    stateHistory[];

    /**
     * The current position in the state history
     */
    private byte    historyIndex;

    /**
     * The queue of the layers waiting to be drawn.
     */
    private byte[]  layerQueue;
    /**
     * Number of valid entries at the front of layerQueue. It never exceeds layerQueue.length.
     */
    private byte    layerQueueSize;

    /**
     * The layers already drawn.
     */
    private byte[]  renderedLayers;
    private byte    renderedCount;

    /**
     * The main fsm flag used to determine whether or not to
     * sort the layer queue.
     */
    private byte    dirtyFlags = 0x00;

    /**
     * The sorting algorithm flag of the layer queue
     */
    private byte    sortBit = 0x01;
    protected byte  sortMask = 0x02;

    //----------------------------------------------------------------------------------------------------

    protected abstract boolean canLeave();
    /**
     * Polled on each tick during a transition until it returns true.
     */
    protected abstract boolean canEnter();

    /**
     * This method is called by {@link #tick()}.
     * In this method, the business logic of a state sometimes needs to be executed before rendering it.
     */
    protected abstract void onUpdate();

    /**
     * Called once per queued layer by render, with the state read at the start of that render,
     * which may be -126.
     */
    protected abstract void onTransition( byte state, byte layerInDrawingQueue );

    //----------------------------------------------------------------------------------------------------

    protected String stateName( byte state )
    {
        if( state > -124 )
        {
            // Any ID above -124 is shown as its decimal value, so state 5 becomes "5".
            return ( "" + state );
        }

        // Maps the reserved IDs onto stateNames by adding 127. For example, -127 gives index 0
        // ("INVALID") and -124 gives index 3 ("EXIT").
        return stateNames[ state - (-124 - 3) ];
    }

    /**
     * Returns the current state in which the model is is.
     * The returned value can be:
     * <ul>
     *  <li><code>-127</code>: means that the FSM is in an invalid state;</li>
     *  <li><code>-126</code>: means that a navigation is in process;</li>
     *  <li>otherwise, the state ID of the state in which the FSM is in.</li>
     * </ul>
     * @return the state value as described above.
     */
    protected final byte getCurrentState()
    {
        // A transition is pending when either endpoint differs from -127. Only when both are -127
        // is the current node reported.
        if( ( transitionFrom == -127 ) && ( transitionTo == -127 ) )
        {
            if( currentNode == null )   return -127;

            return ((Byte)currentNode[ 0 ]).byteValue();    /* get node ID. */
        }

        return -126;
    }

    /**
     * Sets the state of this model without navigation check.
     *
     * @param state the state to set.
     * @throws IllegalArgumentException if the specified state token is not found.
     */
    private void setState( byte state )
    {
        byte    previousState = -127;

        if( currentNode != null )
        {
            previousState = ((Byte)currentNode[ 0 ]).byteValue();
        }

        // currentNode is replaced before the check below, so an unknown ID leaves it null when the
        // exception is thrown.
        currentNode = findNode( state );

        // If state is not found.
        //
        if( currentNode == null )
        {
            throw new IllegalArgumentException( describeError( "setState", "invalid state ID " + state ) );
        }

        // Adds the 'previousState' to the history, only if it is not the invalid state (which is -127).
        // The history index wraps around the state history buffer.
        if( ( historyIndex >= 0 )
            && ( previousState != -127 ) )
        {
            stateHistory[ historyIndex ] = previousState;

            // Moves to the next slot and wraps at the end. With 12 slots, index 11 advances to 12
            // and then wraps to 0, so the oldest entry is overwritten.
            for( historyIndex++; historyIndex >= stateHistory.length; historyIndex -= stateHistory.length );
        }
    }

    /**
     * Returns the target state which is being entered or
     * in which we navigate.
     */
    protected final byte getTargetState()
    {
        return transitionTo;
    }

    /**
     * Returns the source state from which we are navigating.
     */
    protected final byte getSourceState()
    {
        return transitionFrom;
    }

    public StateMachine( String genersysSourceFilename )
    {
        super( genersysSourceFilename );

        nodes = new Vector();
        currentNode = null;
        transitionTo = transitionFrom = -127;

        // Starts with no current node, so navigateTo toward a successor of the entry point must
        // come before the first tick.
        setHistorySize( 12 );
        initLayers( (byte)8 );
    }

    /**
     * Zero or a negative size disables the history. historyIndex is a byte, so a size above 127
     * cannot be fully indexed.
     */
    protected final void setHistorySize( int historySize )
    {
        if( historySize <= 0 )
        {
            stateHistory = null;
            historyIndex = -1;
        }
        else
        {
            stateHistory = new byte[ historySize ];
            historyIndex = 0;

            for( int i = 0; i < stateHistory.length; i++ )
            {
                // Unused slots read back as -127 from getPreviousState.
                stateHistory[ i ] = -127;
            }
        }
    }

    /**
     * Find the node that is associated with the given state.
     *
     * @param searchedNodeId is the state to find a node.
     * @return the reference of the found node, or <code>null</code> otherwise.
     */
    private Object[] findNode( byte searchedNodeId )
    {
        Object  node[];

        for( int i = 0; i < nodes.size(); i++ )
        {
            node = (Object[])nodes.elementAt( i );

            // The first node with a matching ID wins.
            if( ((Byte)node[0]).byteValue() == searchedNodeId )     return node;
        }

        return null;
    }

    private boolean hasPredecessor( Object[] node, byte preceedingNodeID )
    {
        Vector      predecessors = (Vector)node[ 3 ];

        for( int i = 0; i < predecessors.size(); i++ )
        {
            if( ((Byte)predecessors.elementAt( i )).byteValue() == preceedingNodeID )
            {
                return true;
            }
        }

        return false;
    }

    private boolean hasSuccessor( Object[] node, byte followingNodeID )
    {
        Vector      successors = (Vector)node[ 4 ];

        for( int i = 0; i < successors.size(); i++ )
        {
            if( ((Byte)successors.elementAt( i )).byteValue() == followingNodeID )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Add a node in the model.
     *
     * @param nodeId is the ID of the node to add
     * @param preceedingNodeIDs is the list nodes that can precede this node.
     * @param followingNodeIDs  is the list nodes successors of this node.
     */
    protected final void addNode( byte nodeId, Vector preceedingNodeIDs, Vector followingNodeIDs )
    {
        Object  node[];

        // Negative IDs are rejected because -127 to -124 are reserved pseudo-states. Edge IDs are
        // not checked against existing nodes.
        if( ( nodeId <= -1 )
            || ( preceedingNodeIDs == null ) || ( preceedingNodeIDs.size() < 1 )
            || ( followingNodeIDs == null ) || ( followingNodeIDs.size() < 1 ) )
        {
            throw new IllegalArgumentException( describeError( "addNode",
                    "a node must have a state ID > -1, and at least one predecessor and one successor." ) );
        }

        // Each node is an Object array. Slots 1 and 2 are updated by navigateTo, and the two
        // vectors hold Byte elements.
        node = new Object[] {
                                new Byte( nodeId ),                          /* [0] node identifier */
                                new Byte( (byte)-127 ),      /* [1] previous node identifier */
                                new Byte( (byte)-127 ),          /* [2] successor identifier */
                                preceedingNodeIDs,                          /* [3] predecessors  */
                                followingNodeIDs                           /* [4] successors  */
                            };

        // The caller's vectors are stored by reference, so changing them later changes the graph.
        // If two nodes share an ID, findNode returns only the first one added.
        nodes.addElement( node );
    }

    /**
     * Add a node in the model.
     *
     * @param nodeId is the ID of the node to add
     * @param preceedingNodeIDs is the list nodes that can precede this node.
     * @param followingNodeIDs  is the list nodes successors of this node.
     */
    protected final void addNode( byte nodeId, byte[] preceedingNodeIDs, byte[] followingNodeIDs )
    {
        Vector  predecessors, successors;

        predecessors = new Vector();

        // A null array throws NullPointerException here. An empty array reaches the argument check
        // in the Vector overload.
        for( int i = 0; i < preceedingNodeIDs.length; i++ )
        {
            predecessors.addElement( new Byte( preceedingNodeIDs[ i ] ) );
        }

        successors = new Vector();

        for( int i = 0; i < followingNodeIDs.length; i++ )
        {
            successors.addElement( new Byte( followingNodeIDs[ i ] ) );
        }

        addNode( nodeId, predecessors, successors );
    }

    /**
     * Obtains the previous state of the model on the previous node.
     *
     * @return the previous state on the previous node
     * @throws IllegalArgumentException if there is no current node
     */
    protected final byte getPreviousNode()
    {
        if( currentNode == null )
        {
            throw new IllegalArgumentException( describeError( "getPreviousNode", "no current node" ) );
        }

        return ((Byte)currentNode[1]).byteValue();
    }

    /**
     * Obtains the state ID which was active in the previous visited state,
     * without considering one-lead state such as <code>ENTRY</code>, <code>EXIT</code>,
     * or <code>TRANSITING</code> states.
     * <p>
     * The position in the history wraps around the history buffer.
     *
     * @param backSteps the number of state to go back to.
     * @return the state node ID of the previous state
     * @throws IllegalArgumentException if there is no current node in this model
     */
    protected final byte getPreviousState( int backSteps )
    {
        if( currentNode == null )
        {
            throw new IllegalArgumentException( describeError( "getPreviousNode", "no current node" ) );
        }

        /* Integer Modulo operation won't work for negative values. */
        int   previousStateIndex = historyIndex - backSteps;

        while( previousStateIndex < 0 )   previousStateIndex += stateHistory.length;
        while( previousStateIndex >= stateHistory.length )   previousStateIndex -= stateHistory.length;

        return stateHistory[ previousStateIndex ];
    }

    /**
     * Initialize a new navigation to another state node.
     * The navigation is carried out by the following calls to tick().
     */
    protected final void navigateTo( byte destinationState )
    {
        // Only one transition may be pending at a time.
        if( getCurrentState() == -126 )
        {
            throw new IllegalStateException(
                describeError( "validateTransition",
                    "can't validate the transition to " + stateName( destinationState ) + " because another transition is in progress." ) );
        }

        // Exit point reached.
        if( destinationState == -124 )
        {
            if( currentNode == null )
            {
                throw new IllegalStateException(
                    describeError( "validateTransition",
                        "navigating from entry to exit is not allowed" ) );
            }

            byte    currentState = ((Byte)currentNode[0]).byteValue();

            // Going to the exit point checks only the current node's successors for -124, because
            // -124 has no node of its own.
            if( !hasSuccessor( currentNode, destinationState ) )
            {
                throw new IllegalArgumentException(
                    describeError( "validateTransition",
                        "the state " + stateName( destinationState ) +
                        " is not in the successors list of the state " + stateName( currentState ) ) );
            }

            transitionFrom = currentState;
            transitionTo = -124;

            currentNode[ 2 ] = new Byte( (byte)-124 );

            return;
        }

        Object[] nextNode = findNode( destinationState );

        if( nextNode == null )
        {
            throw new IllegalArgumentException(
                describeError( "validateTransition",
                    "invalid successor state ID " + stateName( destinationState ) ) );
        }

        // If it is the initial transition (navigating from the -125 to
        // the initial state), we do not have a current node.
        //
        if( currentNode == null )   // this means that it is an initial transition
        {
            // Entering from the entry point checks only the target's predecessors for -125. The
            // target does not need any other predecessor.
            if( !hasPredecessor( nextNode, (byte)-125 ) )
            {
                throw new IllegalArgumentException(
                    describeError( "validateTransition",
                        "tried to navigate from an entry point to the state " + stateName( destinationState ) +
                        ", but this state is not specified as an entry point successor." ) );
            }

            transitionFrom = -125;
            transitionTo = destinationState;
            nextNode[1] = new Byte( (byte)-125 );

            return;
        }

        byte currentState = ((Byte)currentNode[0]).byteValue();

        if( !hasSuccessor( currentNode, destinationState ) )
        {
            throw new IllegalArgumentException(
                describeError( "validateTransition",
                    "the state " + stateName( destinationState ) +
                    " is not in the successors list of the state " + stateName( currentState ) ) );
        }

        // A normal transition needs the edge on both sides: the destination must be in the current
        // node's successors, and the current state must be in the destination's predecessors.
        if( !hasPredecessor( nextNode, currentState ) )
        {
            throw new IllegalArgumentException(
                describeError( "validateTransition",
                    "the state " + stateName( currentState ) +
                    " is not in the predecessors list of the state " + stateName( destinationState ) ) );
        }

        // These links are written as soon as the transition is validated, before tick completes
        // it.
        currentNode[ 2 ] = new Byte( destinationState );
        nextNode[ 1 ] = new Byte( currentState );

        transitionFrom = currentState;
        transitionTo = destinationState;
    }

    /**
     * Advances the state machine.
     * <p>
     * <ul>
     *  <li>If a navigation is in progress, the game verifies that it can leave the current state, then
     *      that the next can be set as the current state.</li>
     *  <li>If the FSM is in an invalid state, it is terminated.</li>
     *  <li>If no navigation is in progress, {@link #onUpdate()} is called.</li>
     * </ul>
     */
    protected final void tick()
    {
        // If a navigation is in process.
        //
        if( getCurrentState() == -126 )
        {
            // Leaving and entering are two separate phases: canLeave is polled on each tick until
            // it returns true, and only after that is canEnter polled. Both can succeed in the
            // same tick. transitionFrom is -127 with transitionTo still set while the machine
            // waits to enter.
            if( ( transitionFrom != -127 ) && canLeave() )  transitionFrom = -127;
            if( ( transitionFrom == -127 ) && ( transitionTo != -127 ) && canEnter() )
            {
                // Establishes that the next node (or successor state) is the current node (state).

                if( transitionTo == -124 )
                {
                    // Reaching the exit point terminates with 0. currentNode is kept, so the
                    // finished node is still reported afterwards.
                    endScene( 0 );
                }
                else
                {
                    setState( transitionTo );
                }

                transitionTo = -127;
            }
        }

        /* Verification */
        byte current = getCurrentState();
        // The state is -127 when there is no current node and no pending transition. This happens,
        // for example, when tick runs before the first navigateTo, and the machine then terminates
        // with -190.
        if( current == -127 )
        {
            System.out.println( "## C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Menu.java(380): "
                                + describeError( "update", "reached an invalid. Aborting." ) );

            endScene( -190 );
        }

        if( current != -126 )
        {
            onUpdate();

            // Sets bit 0 of the view flags while layers are queued.
            //
            if( layerQueueSize > 0 )
            {
                // Only runs when no transition is pending, after onUpdate has had the chance to
                // queue layers.
                setFlags( getFlags() | 1 );
            }
        }
    }

    //----------------------------------------------------------------------------------------------------
    // Drawing operations.

    protected final void initLayers( byte layerQueueCapacity )
    {
        // Both arrays share one capacity, so a render pass can never record more layers than can
        // be queued. The capacity is a byte and cannot exceed 127.
        layerQueue = new byte[ layerQueueCapacity ];
        renderedLayers = new byte[ layerQueueCapacity ];

        layerQueueSize = 0;
    }

    protected final void addLayers( byte[] layers )
    {
        for( int i = 0; i < layers.length; i++ )
        {
            addLayer( layers[ i ] );
        }
    }

    protected final void addLayer( byte layer )
    {
        boolean isInQueue = false;

        // A layer that is already queued is not added a second time.
        for( int i = 0; i < layerQueueSize; i++ )
        {
            if( layerQueue[ i ] == layer )  isInQueue = true;
        }

        if( isInQueue == false )
        {
            // When the queue is full, the layer is dropped. It is still removed from the rendered
            // list below, and the sort flag is still set.
            if( layerQueueSize >= layerQueue.length )
            {
                System.out.println( "** C:\\eclipse\\workspace\\SwN40M2\\.genersys\\src\\com\\acmegames\\microedition\\game\\Menu.java(435): addLayerToRender: can't add "
                                    + layer + " because the queue is full." );
            }
            else
            {
                layerQueue[ layerQueueSize ] = layer;

                layerQueueSize++;
            }

            byte j = 0;

            // Removes the layer from the list drawn in the last render, packing the remaining
            // entries toward the front. j counts the entries kept.
            for( int i = 0; i < renderedCount; i++ )
            {
                if( renderedLayers[ i ] != layer )
                {
                    renderedLayers[ j ] = renderedLayers[ i ];

                    j++;
                }
            }

            renderedCount = j;

            dirtyFlags |= sortBit;   // Set sorting flag.
        }
    }

    /**
     * Empty the rendering queue and call {@link #onTransition}
     * to draw the elements of the render queue.
     * @param graphics not used by this method
     */
    protected final void render( Graphics graphics )
    {
        // The state is read once, so every layer in this pass gets the same value. During a
        // transition that value is -126.
        byte    current = getCurrentState();
        byte    layer, tmp;

        // renderedLayers records only the layers drawn by this call.
        renderedCount = 0;

        // Process and remove layers from the queue.

        while( layerQueueSize > 0 )
        {
            // Before drawing each object of the queue, the queue is sorted
            // when the sorting flag is set, with a simple bubble sort.

            if( ( dirtyFlags & ( sortMask | sortBit ) ) != 0x00 )
            {
                for( int i = layerQueueSize - 1; i >= 0; i-- )
                {
                    for( int j = 1; j <= i; j++ )
                    {
                        if( layerQueue[ j - 1 ] > layerQueue[ j ] )
                        {
                            tmp = layerQueue[ j - 1 ];
                            layerQueue[ j - 1 ] = layerQueue[ j ];
                            layerQueue[ j ] = tmp;
                        }
                    }
                }

                dirtyFlags &= ~ sortBit;   // Removes sorting flag.
            }

            // Draw at this time the first element of the queue.

            layer = layerQueue[ 0 ];

            // Remove the 0 element of the queue.

            for( int i = 1; i < layerQueueSize; i++ )
            {
                // Shifts the remaining entries down so the next layer to draw is always at index
                // 0.
                layerQueue[ i-1 ] = layerQueue[ i ];
            }

            layerQueueSize--;

            // Draw the current element of the queue.

            onTransition( current, layer );

            // Add the previous element to the elements already
            // drawm and removed from the queue.

            renderedLayers[ renderedCount ] = layer;

            renderedCount++;
        }

        // Clear the queue and starts from
        // the ZERO position of the queue.

        layerQueueSize = 0;
    }
}
//--------------------------------------------------------------------------------------------------------
