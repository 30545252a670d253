package nz.co.aldazo.hms2.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

/**
 * A simple keymap implementation.
 */
public class DefaultKeymap implements Keymap {
    /** The parent keymap used to resolve missing bindings. */
    private Keymap parent;
    
    /** The local key stroke bindings. */
    private Map<KeyStroke,Action> bindings;
    
    /** The default action for this keymap. */
    private Action defaultAction;
    
    /** The name of this map. */
    private static final String keymapName;
    
    static {
        // The name is stored XOR-encoded
        char[] nameChars = "".toCharArray();
        int length = nameChars.length;
        int index = 0;
        do {
            nameChars[index] ^= 84 ^ switch(index % 7) {
            case 0 -> 90;
            case 1 -> 10;
            case 2 -> 29;
            case 3 -> 33;
            case 4 -> 50;
            case 5 -> 98;
            default -> 99;
            };
            index++;
        } while(index < length);
        keymapName = new String(nameChars).intern();
    }
    
    /**
     * Creates a keymap without a parent.
     */
    public DefaultKeymap() {
        this(null);
    } // constructor
    
    /**
     * Creates a keymap with the specified parent. The bindings are empty, but resolves missing bindings through the
     * parent keymap, if not null.
     * 
     * @param parent
     *               the parent keymap
     */
    public DefaultKeymap(Keymap parent) {
        this.bindings = new HashMap<KeyStroke,Action>();
        this.parent = parent;
    }
    
    /*
     * @see Keymap#getName()
     */
    public String getName() {
        return keymapName;
    }
    
    /*
     * @see Keymap#getDefaultAction()
     */
    public Action getDefaultAction() {
        return defaultAction == null ? (parent == null ? null : parent.getDefaultAction()) : defaultAction;
    }
    
    /*
     * @see Keymap#setDefaultAction(javax.swing.Action)
     */
    public void setDefaultAction(Action a) {
        this.defaultAction = a;
    }
    
    /*
     * @see Keymap#getAction(javax.swing.KeyStroke)
     */
    public Action getAction(KeyStroke key) {
        Action action = bindings.get(key);
        return action == null && parent != null ? parent.getAction(key) : action;
    }
    
    /*
     * @see Keymap#getBoundKeyStrokes()
     */
    public KeyStroke[] getBoundKeyStrokes() {
        KeyStroke[] strokes = new KeyStroke[bindings.size()];
        int i = 0;
        for(KeyStroke keyStroke : bindings.keySet())
            strokes[i++] = keyStroke;
        return strokes;
    }
    
    /*
     * @see Keymap#getBoundActions()
     */
    public Action[] getBoundActions() {
        Action[] acts = new Action[bindings.size()];
        int i = 0;
        for(Action act : bindings.values())
            acts[i++] = act;
        return acts;
    }
    
    /*
     * @see Keymap#getKeyStrokesForAction(javax.swing.Action)
     */
    public KeyStroke[] getKeyStrokesForAction(Action action) {
        Map<KeyStroke,Action> keyStrokeMap = new HashMap<KeyStroke,Action>();
        KeyStroke[] retValue = parent == null ? (new KeyStroke[0]) : parent.getKeyStrokesForAction(action);
        for(KeyStroke parentStroke : retValue)
            keyStrokeMap.put(parentStroke, action);
        
        for(Map.Entry<KeyStroke,Action> entry : bindings.entrySet()) {
            if(entry.getValue().equals(action))
                keyStrokeMap.put(entry.getKey(), action);
        }
        
        retValue = new KeyStroke[keyStrokeMap.size()];
        int i = 0;
        for(KeyStroke key : keyStrokeMap.keySet())
            retValue[i++] = key;
        return retValue;
    }
    
    /*
     * @see Keymap#isLocallyDefined(javax.swing.KeyStroke)
     */
    public boolean isLocallyDefined(KeyStroke key) {
        return bindings.containsKey(key);
    }
    
    /*
     * @see Keymap#addActionForKeyStroke(javax.swing.KeyStroke,javax.swing.Action)
     */
    public void addActionForKeyStroke(KeyStroke key, Action a) {
        if(key != null && a != null)
            bindings.put(key, a);
    }
    
    /*
     * @see Keymap#removeKeyStrokeBinding(javax.swing.KeyStroke)
     */
    public void removeKeyStrokeBinding(KeyStroke keys) {
        bindings.remove(keys);
    }
    
    /*
     * @see Keymap#removeBindings()
     */
    public void removeBindings() {
        bindings.clear();
    }
    
    /*
     * @see Keymap#getResolveParent()
     */
    public Keymap getResolveParent() {
        return parent;
    }
    
    /*
     * @see Keymap#setResolveParent(javax.swing.text.Keymap)
     */
    public void setResolveParent(Keymap parent) {
        this.parent = parent;
    }
}
