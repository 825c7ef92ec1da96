package org.torrevio.commons.impl.gwt.client.ui;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Display;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Visibility;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.torrevio.commons.ui.HasStorage;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Clase para la utilización de propiedades de estilo CSS3. Estas propiedades se utilizan para aplicar animaciones y
 * transiciones.
 */
public class Css3Util {

    private static FormatterLogger logger = FormatterLogger.getLogger(Css3Util.class);

    /**
     * USE_DISPLAY_PROPERTY hides with display none and takes the element out of layout.
     * USE_VISIBILITY_PROPERTY hides with visibility hidden and keeps the element's space.
     */
    public static enum VisibilityModeStyle {
        USE_DISPLAY_PROPERTY, USE_VISIBILITY_PROPERTY
    };

    public static Css3Style getStyle(Element element) {
        return new Css3Style(element);
    }

    /**
     * Devuelve la herramienta para aplicar los efectos.
     *
     * @param element
     *            Referencia al elemento.
     * @return Herramienta para la aplicación de efectos.
     */
    public static Css3Toolkit getToolkit(Element element) {
        return getToolkit(element, null);
    }

    private static class Key {
        Element element;

        Key(Element element) {
            this.element = element;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Keys that wrap equal elements are equal, so a storage holds one toolkit per element.
            // A null element is allowed and matches only another null.
            result = prime * result + ((element == null) ? 0 : element.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;
            if (element == null) {
                if (other.element != null) {
                    return false;
                }
            } else if (!element.equals(other.element)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Devuelve la herramienta para aplicar los efectos.
     *
     * @param element
     *            Referencia al elemento.
     * @return Herramienta para la aplicación de efectos.
     */
    public static Css3Toolkit getToolkit(Element element, HasStorage storage) {
        Css3Toolkit css3Toolkit = null;
        // With a storage, the toolkit and its queue are shared by every call for that element, so
        // effects wait behind each other. Without one, each call builds a new toolkit and queue,
        // and effects from separate calls run independently.
        if (storage != null) {
            Key key = new Key(element);
            css3Toolkit = (Css3Toolkit) storage.retrieve(key);
            if (css3Toolkit == null) {
                css3Toolkit = new Css3Toolkit(element);
                storage.store(key, css3Toolkit);
            }
        } else {
            css3Toolkit = new Css3Toolkit(element);
        }
        return css3Toolkit;
    }

    public static Css3Toolkit getToolkit(final Widget w) {
        return getToolkit(w, null);
    }

    public static Css3Toolkit getToolkit(final Widget w, HasStorage storage) {
        final Css3Toolkit tk = getToolkit(w.getElement(), storage);
        // The attach handler is added only while the widget is detached, and at most once per
        // toolkit, tracked by attachHandlerAdded. It fires on both attach and detach, and is
        // removed once the widget is attached.
        if (!w.isAttached() && !tk.attachHandlerAdded) {
            final HandlerRegistration[] registration = new HandlerRegistration[1];
            registration[0] = w.addAttachHandler(new AttachEvent.Handler() {
                @Override
                public void onAttachOrDetach(AttachEvent event) {
                    tk.css3EffectQueue.resolvePendingEffects();
                    if (event.isAttached()) {
                        registration[0].removeHandler();
                        tk.attachHandlerAdded = false;
                    }
                }
            });
            tk.attachHandlerAdded = true;
        }
        return tk;
    }

    /**
     * Muestra el elemento con el modo visible que le corresponde por defecto, eliminando cualquier valor que pudiera
     * tener
     * establecido previamente en alguna hoja de estilo o la propiedad display.
     *
     * @param elm Elemento que va a ser mostrado con el modo visible por defecto.
     */
    protected static void getDefaultVisibleDisplay(Element elm) {
        // Table elements get their table display values and block elements (div panels among
        // them) block, since inline would break their layout. Every other tag is shown inline.
        // Tag names are compared ignoring case.
        if (elm.getTagName().equalsIgnoreCase("table")) {
            elm.getStyle().setProperty("display", "table");
        } else if (elm.getTagName().equalsIgnoreCase("td")) {
            elm.getStyle().setProperty("display", "table-cell");
        } else if (elm.getTagName().equalsIgnoreCase("tr")) {
            elm.getStyle().setProperty("display", "table-row");
        } else if (elm.getTagName().toLowerCase().matches("div|p|ul|ol|form|h[1-6]")) {
            elm.getStyle().setDisplay(Display.BLOCK);
        } else {
            elm.getStyle().setDisplay(Display.INLINE);
        }
    }

    /**
     * Obtiene el estilo de la propiedad dada de una elemento.
     *
     * @param element Elemento del cual se obtienen las propiedades CSS3.
     * @param propertyName Nombre de la propiedad a obtener.
     * @return Valor de la propiedad.
     */
    public static native String getStyleProperty(Element element, String propertyName) /*-{
                                                                                       return element.style.getPropertyValue(propertyName);
                                                                                       }-*/;

    /**
     * This works only on the element's inline style object. Reads do not see stylesheet values,
     * and writes go to the unprefixed form and four vendor-prefixed forms.
     */
    public static class Css3Style {
        private static final String WEBKIT = "webkit";
        private static final String MOZILLA = "moz";
        private static final String OPERA = "o";
        private static final String MICROSOFT = "ms";

        private final Style style;
        private final Element element;

        /**
         * Constructor que utiliza un elemento para modificar los estilos CSS.
         *
         * @param element Referencia al elemento
         */
        Css3Style(Element element) {
            if (element == null) {
                throw new NullPointerException("Element cannot be null");
            }
            this.element = element;
            style = element.getStyle();
        }

        /**
         * Obtiene el valor de una propiedad de estilo CSS3 en milisegundos. Si el valor está en segundos (sufijo s)
         * entonces lo convierte a milisegundos.
         *
         * @param name Nombre de la propiedad de estilo.
         * @return Valor obtenido de la propiedad.
         */
        protected int getIntProperty(String name) {
            String value = getProperty(name);
            if ((value != null) && !value.isEmpty()) {
                double number = JsUtil.extractNumberValue(value);
                // "ms" also ends in "s", so it is excluded here: "0.3s" becomes 300 and "300ms"
                // stays 300. The cast drops any fraction, and a null or empty value gives 0.
                if (value.endsWith("s") && !value.endsWith("ms")) {
                    number *= 1000; // Si termina en 's' lo multiplica por 1000 para convertirlo a milisegundos.
                }
                return (int)number; // Si termina en 'ms' lo deja como está y lo castea a entero
            }
            return 0;
        }

        /**
         * Obtiene el valor de una propiedad de estilo CSS3.
         *
         * @param name Nombre de la propiedad de estilo.
         * @return Valor obtenido de la propiedad.
         */
        protected String getProperty(String name) {
            String result = null;
            result = style.getProperty(name);
            // Reads fall back through the prefixed forms, and the first non-null, non-empty value
            // wins. Example: for "transitionDuration" the unprefixed name is tried first, then the
            // webkit, moz, o and ms forms with the name capitalised, such as
            // "webkitTransitionDuration".
            result = ((result == null) || result.isEmpty()) ? style.getProperty(WEBKIT + Format.capitalize(name)) : result;
            result = ((result == null) || result.isEmpty()) ? style.getProperty(MOZILLA + Format.capitalize(name)) : result;
            result = ((result == null) || result.isEmpty()) ? style.getProperty(OPERA + Format.capitalize(name)) : result;
            result = ((result == null) || result.isEmpty()) ? style.getProperty(MICROSOFT + Format.capitalize(name)) : result;
            return result;
        }

        /**
         * Establece el valor de una propiedad de estilo CSS3.
         *
         * @param name Nombre de la propiedad de estilo.
         * @param value Nuevo valor de la propiedad.
         */
        protected void setProperty(String name, String value) {
            // Every write sets all five forms to the same value, so a later getProperty finds it
            // whichever form the browser accepted.
            style.setProperty(name, value);
            style.setProperty(WEBKIT + Format.capitalize(name), value);
            style.setProperty(MOZILLA + Format.capitalize(name), value);
            style.setProperty(OPERA + Format.capitalize(name), value);
            style.setProperty(MICROSOFT + Format.capitalize(name), value);
        }

        /**
         * Sentencia para el CSS3 'transform'. Permite aplicar transformaciones.
         *
         * @param value Transformación(es) a aplicar al elemento.
         */
        public void setTransform(String value) {
            setProperty("transform", value);
        }

        /**
         * Sentencia para el CSS3 'transition'. Define una transición que afectará todas las propiedades.
         *
         * @param value Expresión que define la transición.
         */
        public void setTransition(String value) {
            setProperty("transition", value);
        }

        /**
         * Sentencia para el CSS3 'transition-duration'. Define la duración de la transición.
         *
         * @param value Valor de la duración de la transición (p.e.: 0.3s; 300ms).
         */
        public void setTransitionDuration(String value) {
            setProperty("transitionDuration", value);
        }

        /**
         * Sentencia para el CSS3 'transition-property'. Define la propiedad CSS afectada en una transición.
         *
         * @param value Identificador de la propiedad afectada en una transición. A diferencia de otras propiedades,
         *            pueden especificarse varios valores, separados por coma, en una sola sentencia. Por ejemplo:
         *
         *            'opacity, left, height'
         *
         *            Se puede especificar el valor 'none', que indica que ninguna propiedad será afectada, o 'all',
         *            para todas.
         * @param add Define si el valor dado debe ser agregado a los definidos en la sentencia o si debe reemplazarlos.
         */
        public void setTransitionProperty(String value, boolean add) {
            // La propiedad 'transitionProperty' permite indicar una lista separada por comas con la identificación de
            // las propiedades que serán afectadas cuando suceda un evento que provoque una transición,
            if (!add) {
                setProperty("transitionProperty", value);
            } else {
                // Evita duplicados al incorporar valor nuevo
                HashSet<String> tpSet = new HashSet<String>();
                // The new value is one set entry, stored whole even if it contains commas. The set
                // removes only exact string duplicates, and existing parts are not trimmed. A
                // HashSet keeps no order, so the rebuilt list may come out in any order.
                tpSet.add(value);
                String tp = getProperty("transitionProperty");
                String[] parts = tp != null ? tp.split(",") : null;
                if (parts != null) {
                    // Agrega las propiedades ya definidas; el conjunto evita duplicarlas.
                    List<String> tpList = Arrays.asList(parts);
                    tpSet.addAll(tpList);
                }
                StringBuffer sb = new StringBuffer();
                for (String newTps : tpSet) {
                    sb.append(newTps).append(',');
                }
                // Elimina la última coma
                if (sb.charAt(sb.length() - 1) == ',') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                // Guarda en CSS3
                setProperty("transitionProperty", sb.toString());
            }
        }

        public void removeTransitionProperty(String property) {
            HashSet<String> tpSet = new HashSet<String>();
            String tp = getProperty("transitionProperty");
            String[] parts = tp != null ? tp.split(",") : null;
            // Each comma-separated name in property is matched after trimming and ignoring case,
            // so "Left, top" removes both; property must not be null. Remaining parts are written
            // back untrimmed, in set order. An empty result writes an empty string to all five
            // forms.
            String[] properties = property.split(",");
            if (parts != null) {
                for (String part : parts) {
                    boolean remove = false;
                    for (String prop : properties) {
                        if (part.trim().equalsIgnoreCase(prop.trim())) {
                            remove = true;
                            break;
                        }
                    }
                    if (!remove){
                        tpSet.add(part);
                    }
                }
            }
            StringBuffer sb = new StringBuffer();
            if (!tpSet.isEmpty()) {
                for (String newTps : tpSet) {
                    sb.append(newTps).append(',');
                }
                // Elimina la última coma
                if (sb.charAt(sb.length() - 1) == ',') {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
            // Guarda en CSS3
            setProperty("transitionProperty", sb.toString());
        }

        /**
         * Obtiene la duración de la transición (CSS3 'transition-duration') en milisegundos.
         */
        public int getTransitionDuration() {
            return getIntProperty("transitionDuration");
        }

        /**
         * Sentencia para el CSS3 'transition-timming-function'. Define la función de curva de ejecución de la
         * transición.
         *
         * @param value Nombre de la curva de ejecución para el CSS3.
         */
        public void setTransitionTimingFunction(String value) {
            setProperty("transitionTimingFunction", value);
        }

        /*
         * Listeners
         */
        public void addTransitionEndListener(TransitionEndListener transitionEndListener) {
            addTransitionEndListener(element, transitionEndListener);
        }

        public void removeTransitionEndListener(TransitionEndListener transitionEndListener) {
            removeTransitionEndListener(element, transitionEndListener.callback);
        }

        /**
         * The wrapped function is stored on the listener because removeEventListener needs that
         * exact function. Registering it under four event names covers prefixed and unprefixed end
         * events. $entry sends uncaught exceptions to GWT's handler.
         */
        protected native void addTransitionEndListener(Element element, TransitionEndListener listener) /*-{
            var callback = $entry(function(evt) {
              return listener.@org.torrevio.commons.impl.gwt.client.ui.Css3Util.TransitionEndListener::onTransitionEnd(Lcom/google/gwt/dom/client/NativeEvent;)(evt);
            });
            listener.@org.torrevio.commons.impl.gwt.client.ui.Css3Util.TransitionEndListener::setCallback(Lcom/google/gwt/core/client/JavaScriptObject;)(callback);
            element.addEventListener('webkitTransitionEnd', callback, false); // Para Chrome y Safari
            element.addEventListener('mozTransitionEnd', callback, false);    // Para Firefox
            element.addEventListener('oTransitionEnd', callback, false);      // Para Opera
            element.addEventListener('transitionend', callback, false);
            return;
        }-*/;

        /**
         * This removes all four registrations of the one stored function at once.
         */
        protected native void removeTransitionEndListener(Element element, JavaScriptObject callback) /*-{
            element.removeEventListener('webkitTransitionEnd', callback, false); // Para Chrome y Safari
            element.removeEventListener('mozTransitionEnd', callback, false);    // Para Firefox
            element.removeEventListener('oTransitionEnd', callback, false);      // Para Opera
            element.removeEventListener('transitionend', callback, false);
            return;
        }-*/;
    }

    public static class Css3Toolkit {
        boolean attachHandlerAdded;

        private Element theElement;

        private Css3EffectQueue css3EffectQueue;

        /**
         * Constructor de la clase.
         *
         * @param w Widget sobre el cual se aplicarán los efectos.
         */
        Css3Toolkit(Widget w) {
            this(w.getElement());
        }

        /**
         * Constructor de la clase.
         *
         * @param element Elemento sobre el cual se aplicarán los efectos.
         */
        Css3Toolkit(Element element) {
            theElement = element;
            css3EffectQueue = new Css3EffectQueue();
        }

        public static Css3EffectQueue.EffectHandler[] disappear(
                VisibilityModeStyle visibilityModeStyle,
                Widget... widgets) {
            return disappear(Css3EffectQueue.DisappearEffectType.FADE_OUT, visibilityModeStyle, widgets);
        }

        public static Css3EffectQueue.EffectHandler[] disappear(
                Css3EffectQueue.DisappearEffectType disappearEffect, 
                VisibilityModeStyle visibilityModeStyle,
                Widget... widgets) {
            // Each widget gets its own toolkit with no storage, so each has its own queue and all
            // the effects start together. Handlers come back in widget order, and an empty
            // argument list gives an empty array.
            Css3EffectQueue.EffectHandler[] ehs = new Css3EffectQueue.EffectHandler[widgets.length];
            for (int i = 0; i < widgets.length; i++) {
                Widget widget = widgets[i];
                Css3EffectQueue.EffectHandler eh = Css3Util.getToolkit(widget)
                                                            .disappear(disappearEffect, visibilityModeStyle);
                ehs[i] = eh;
            }
            return ehs;
        }

        public static Css3EffectQueue.EffectHandler[] appear(Widget... widgets) {
            return appear(Css3EffectQueue.AppearEffectType.FADE_IN, widgets);
        }

        public static Css3EffectQueue.EffectHandler[] appear(
                Css3EffectQueue.AppearEffectType appearEffect, 
                Widget... widgets) {
            Css3EffectQueue.EffectHandler[] ehs = new Css3EffectQueue.EffectHandler[widgets.length];
            for (int i = 0; i < widgets.length; i++) {
                Widget widget = widgets[i];
                Css3EffectQueue.EffectHandler eh = Css3Util.getToolkit(widget)
                                                            .appear(appearEffect);
                ehs[i] = eh;
            }
            return ehs;
        }

        /**
         * Ejecuta la desaparición suave del widget
         *
         * @param visibilityModeStyle Modo de ocultación del elemento.
         * @return Manejador del efecto.
         */
        public Css3EffectQueue.EffectHandler disappear(VisibilityModeStyle visibilityModeStyle) {
            return disappear(Css3EffectQueue.DisappearEffectType.FADE_OUT, visibilityModeStyle);
        }

        /**
         * Ejecuta la desaparición suave del widget
         *
         * @param disappearEffect Tipo de efecto de desaparición.
         * @param visibilityModeStyle Modo de ocultación del elemento.
         * @return Manejador del efecto.
         */
        public Css3EffectQueue.EffectHandler disappear(
                Css3EffectQueue.DisappearEffectType disappearEffect,
                VisibilityModeStyle visibilityModeStyle) {
            // 1000 ms is the duration used by every overload that omits one.
            return disappear(disappearEffect, visibilityModeStyle, 1000);
        }

        /**
         * Ejecuta la desaparición suave del widget
         *
         * @param disappearEffect Tipo de efecto de desaparición.
         * @param visibilityModeStyle Modo de ocultación del elemento.
         * @param durationMs Tiempo de duración del efecto.
         * @return Manejador del efecto.
         */
        public Css3EffectQueue.EffectHandler disappear(
                Css3EffectQueue.DisappearEffectType disappearEffect,
                VisibilityModeStyle visibilityModeStyle, int durationMs) {
            return css3EffectQueue.disappear(theElement, disappearEffect, visibilityModeStyle, durationMs);
        }

        /**
         * Ejecuta la aparición suave del widget.
         *
         * @return Manejador del efecto.
         */
        public Css3EffectQueue.EffectHandler appear() {
            return appear(Css3EffectQueue.AppearEffectType.FADE_IN);
        }

        /**
         * Ejecuta la aparición del elemento utilizando el efecto especificado.
         *
         * @param appearEffect Tipo de efecto de aparición.
         * @return Manejador del efecto.
         */
        public Css3EffectQueue.EffectHandler appear(Css3EffectQueue.AppearEffectType appearEffect) {
            return appear(appearEffect, 1000);
        }

        /**
         * Ejecuta la aparición del elemento utilizando el efecto especificado.
         *
         * @param appearEffect Tipo de efecto de aparición.
         * @param durationMs Tiempo de duración del efecto.
         * @return Manejador del efecto.
         */
        public Css3EffectQueue.EffectHandler appear(
                Css3EffectQueue.AppearEffectType appearEffect,
                int durationMs) {
            return css3EffectQueue.appear(theElement, appearEffect, durationMs);
        }

        public Css3EffectQueue.EffectHandler resize(String width, String height) {
            return resize(width, height, 1000);
        }

        public Css3EffectQueue.EffectHandler resize(String width, String height, int durationMs) {
            return css3EffectQueue.resize(theElement, width, height, durationMs);
        }

        public boolean isAppeared() {
            return css3EffectQueue.isAppeared(theElement);
        }

        public void disableTraceLog() {
            css3EffectQueue.disableTraceLog();
        }

        public void enableTraceLog(String traceElementId) {
            css3EffectQueue.enableTraceLog(traceElementId);
        }
    }

    /**
     * This is a first-in, first-out list of effects. The head effect runs until its transition
     * ends before the next one starts, and effects attached to it run alongside. Methods take any
     * element, but all effects added here share this one list.
     */
    public static class Css3EffectQueue {
        private boolean traceLog;

        private enum EffectType {
            APPEAR, DISAPPEAR, HIDE, RESIZE
        };

        /**
         * Esta clase permite extender la secuencia de ejecución de un efecto.
         *
         * Los métodos retornan la misma instancia para poder agregar efectos encadenados y de misma duración.
         */
        public class EffectHandler {
            /**
             * This holds the queued effect itself, so chaining changes it while it waits. Attached
             * effects are read when it is resolved, so chaining after that point does nothing.
             */
            private Css3Effect pe;

            protected EffectHandler(Css3Effect pe) {
                this.pe = pe;
            }

            /**
             * Chained effects reuse the main effect's duration and Css3Style, so they act on the
             * same element at the same time. Each call returns this so calls can be chained.
             */
            public EffectHandler appear(AppearEffectType appearEffect) {
                Css3Effect attchFx = newAppearEffect(appearEffect, pe.duration, pe.cs);
                if (pe.attachedEffects == null) {
                    pe.attachedEffects = new ArrayList<Css3Effect>();
                }
                pe.attachedEffects.add(attchFx);
                return this;
            }

            public EffectHandler disappear(
                    DisappearEffectType disappearEffect,
                    VisibilityModeStyle visibilityModeStyle) {
                Css3Effect attchFx = newDisappearEffect(disappearEffect, pe.duration, pe.cs);
                if (pe.attachedEffects == null) {
                    pe.attachedEffects = new ArrayList<Css3Effect>();
                }
                pe.attachedEffects.add(attchFx);
                return this;
            }

            public Css3Style getCss3Style() {
                return pe.cs;
            }

        }

        /**
         * Esta clase define los parámetros que serán utilizados para los efectos con cualquier componente.
         */
        protected class Css3Effect {
            protected EffectType et;
            protected DisappearEffectType de;
            protected AppearEffectType ae;
            protected String width;
            protected String height;
            protected VisibilityModeStyle vms;
            /**
             * Hide effects keep this default; they use no duration.
             */
            protected int duration = 1000;
            protected Css3Style cs;
            protected List<Css3Effect> attachedEffects;
        }

        /** Cola de efectos pendientes de resolver. */
        private final List<Css3Effect> pendingEffects;

        private boolean resolvingPendingEffects;
        private Css3Effect resolvingThis;
        private String traceElementId;

        private TransitionEndListener lastTransitionEndListener;
        private boolean autoRemoveLastTransitionEndListener;

        /**
         * This captures traceLog and traceElementId when created, so logs show the settings in
         * force when the effect started.
         */
        private class ProcessNextPendingEffect extends TransitionEndListener {

            private EffectType currentEffectType;
            private boolean traceLog;
            private String traceElementId;

            public ProcessNextPendingEffect(EffectType currentEffectType, boolean traceLog, String traceElementId) {
                this.currentEffectType = currentEffectType;
                this.traceLog = traceLog;
                this.traceElementId = traceElementId;
            }

            /**
             * Cuando termina un efecto, se procesa el siguiente de la cola.
             *
             * @param event Evento lanzado por el navegador cuando termina el procesamiento del efecto.
             */
            @Override
            public void onTransitionEnd(NativeEvent event) {
                // The end of a child element's own transition bubbles up to here: it is not this
                // effect's end.
                if (event.getEventTarget() != event.getCurrentEventTarget()) {
                    return;
                }
                logger.info(traceLog, "{0}: Resuelto efecto {1}", new Object[]{ traceElementId, currentEffectType });
                // The listener removes itself from the element that was the event target before
                // the next effect starts. The four event names and the per-property end events of
                // one transition therefore move the queue on only once. Example: a move of left
                // and top fires two end events, and the second finds no listener. A target that is
                // not an element skips the removal.
                Element elm = Element.is(event.getEventTarget()) ? Element.as(event.getEventTarget()) : null;
                removeTransitionEndListener(elm);
                resolvePendingEffects();
            }
        }

        public static enum DisappearEffectType {
            FADE_OUT, MOVE_TO_LEFT_TOP, MOVE_TO_TOP, MOVE_TO_RIGHT_TOP, MOVE_TO_RIGHT, MOVE_TO_RIGHT_BOTTOM, MOVE_TO_BOTTOM, MOVE_TO_LEFT_BOTTOM, MOVE_TO_LEFT
        };

        public static enum AppearEffectType {
            FADE_IN, MOVE_FROM_LEFT_TOP, MOVE_FROM_TOP, MOVE_FROM_RIGHT_TOP, MOVE_FROM_RIGHT, MOVE_FROM_RIGHT_BOTTOM, MOVE_FROM_BOTTOM, MOVE_FROM_LEFT_BOTTOM, MOVE_FROM_LEFT
        };

        /**
         * Agrega un nuevo efecto de transición pendiente de ser ejecutado. La ejecución es iniciada mediante llamada
         * asincrónica.
         * Una vez iniciada la ejecución, los efectos agregados después quedan en cola.
         *
         * @param pedingEffect Efecto que debe ser procesado.
         */
        protected void addPendingEffect(Css3Effect pedingEffect) {
            logger.info(traceLog, "{0}: Añadiendo efecto {1}. Pendientes: {2}",
                    new Object[]{ traceElementId, pedingEffect.et, pendingEffects.size() } );
            pendingEffects.add(pedingEffect);
            // Only the first effect added while idle starts a run. The run is deferred, so every
            // effect added in the same event turn is already in the list when resolution begins.
            // Later additions wait until the current effect's end event pulls them from the list.
            if (!resolvingPendingEffects) {
                resolvingPendingEffects = true;
                logger.info(traceLog, "{0}: Iniciando solucionador de efectos...",
                        new Object[]{ traceElementId });
                Scheduler.get().scheduleDeferred(new ScheduledCommand() {
                    @Override
                    public void execute() {
                        logger.info(traceLog, "{0}: Comenzando a resolver efectos...",
                                new Object[]{ traceElementId });
                        resolvePendingEffects();
                    }
                });
            } else {
                logger.info(traceLog, "{0}: Esperamos. Actualmente resolviendo efecto pendiente: {1}...",
                        new Object[]{ traceElementId, resolvingThis != null ? String.valueOf(resolvingThis.et) : "-- ninguno --" });
            }
        }

        /**
         * Resuelve los efectos en cola.
         *
         * Extrae y resuelve el siguiente efecto pendiente; si no quedan, notifica al último listener registrado.
         */
        protected void resolvePendingEffects() {
            // The queue only moves forward from here. Each effect either registers a
            // ProcessNextPendingEffect, whose end event calls back into this method, or calls this
            // method directly when the browser has nothing to animate. In that case no transition
            // runs and no end event arrives. An effect that does neither leaves the queue stuck
            // with resolvingPendingEffects still true.
            if (!pendingEffects.isEmpty()) {
                resolvingThis = pendingEffects.remove(0);
                logger.info(traceLog, " {0}: Siguiente efecto a resolver {1}",
                        new Object[]{ traceElementId, resolvingThis.et });
                resolveEffect(resolvingThis, true);
            } else {
                // With the queue drained, the flag is cleared so the next addPendingEffect
                // schedules a fresh run. The last listener is called with a null event, so
                // implementations must accept null. Without autoRemove it fires again every time
                // the queue drains.
                resolvingPendingEffects = false;
                resolvingThis = null;
                if (lastTransitionEndListener != null) {
                    lastTransitionEndListener.onTransitionEnd(null);
                    if (autoRemoveLastTransitionEndListener) {
                        lastTransitionEndListener = null;
                    }
                }
                logger.info(traceLog, " {0}: No hay más efectos pendientes",
                        new Object[]{ traceElementId });
            }
        }

        /**
         * Resuelve el efecto pasado por parámetro.
         *
         * @param pe Efecto a resolver.
         * @param proccessNext Indica si luego de la aplicación del efecto, el mecanismo debe ejecutar el siguiente en
         *            la cola.
         */
        protected void resolveEffect(Css3Effect pe, boolean proccessNext) {
            logger.info(traceLog, "{0}: Resolviendo efecto {1}. Pendientes {2}", new Object[]{ traceElementId, pe.et, pendingEffects.size() });
            switch (pe.et) {
            case APPEAR:
                resolveAppear(pe.cs, pe.ae, pe.duration, proccessNext);
                break;
            case DISAPPEAR:
                resolveDisappear(pe.cs, pe.de, pe.duration, proccessNext);
                break;
            case HIDE:
                resolveHide(pe.cs, pe.vms, proccessNext);
                break;
            case RESIZE:
                resolveResize(pe.cs, pe.width, pe.height, pe.duration, proccessNext);
                break;
            }
            // Attached effects run right after the main one with proccessNext false. They register
            // no end listener, and in the fade and move cases they set no start state and no
            // duration of their own. They rely on the transition settings the main effect put on
            // the same element. Only the main effect's end event moves the queue on.
            if (pe.attachedEffects != null) {
                for (Css3Effect attchFx : pe.attachedEffects) {
                    resolveEffect(attchFx, false); // Los parámetros que definen la secuencia son los del efecto
                                                   // principal.
                }
            }
        }

        /**
         * Cambia el width y el height de un elemento con una transición.
         *
         * @param css3Style Efecto de transición actual.
         * @param width Nuevo ancho a aplicar.
         * @param height Nuevo alto a aplicar.
         * @param duration Tiempo de duración del efecto.
         * @param proccessNext Indica si el mecanismo debe procesar el siguiente efecto de la cola.
         */
        protected void resolveResize(
                final Css3Style css3Style,
                final String width,
                final String height,
                int duration,
                final boolean proccessNext) {
            // Resizing also restores display and visibility first, so a hidden element becomes
            // visible again.
            final Style style = css3Style.element.getStyle();
            Css3Util.getDefaultVisibleDisplay(css3Style.element); // Primero establece el display original, para que
            style.setVisibility(Visibility.VISIBLE);          // luego pueda modificarse la visibilidad.
            // Transition settings go on synchronously, before the deferred command writes the new
            // size, so the change is animated. Width and height share one duration and one timing
            // function.
            if (width != null) {
                css3Style.setTransitionProperty("width", true);
                css3Style.setTransitionDuration(duration + "ms");
                css3Style.setTransitionTimingFunction("ease-in-out");
            }
            if (height != null) {
                css3Style.setTransitionProperty("height", true);
                css3Style.setTransitionDuration(duration + "ms");
                css3Style.setTransitionTimingFunction("ease-in-out");
            }
            ScheduledCommand effectCommand = new ScheduledCommand() {
                @Override
                public void execute() {
                    boolean resolveWithListener = false;
                    if (width != null) {
                        String curWidth = style.getProperty("width");
                        int curOffsetWidth = css3Style.element.getOffsetWidth();
                        // Percent sizes are compared only as exact strings, because offsetWidth is
                        // in pixels. Example: width "200px" with an offset width of 200 counts as
                        // unchanged. "50%" counts as unchanged only when the inline width is
                        // already "50%".
                        if (width.equals(curWidth) || (!width.contains("%") && (JsUtil.extractNumberValue(width) == curOffsetWidth))) { 
                            logger.info(traceLog, "{0}: Ancho {1}=={2} ó {1}=={3} (no se aplicarán cambios).",
                                    new Object[]{ traceElementId, width, curWidth, curOffsetWidth });
                            resolveWithListener |= false;
                        } else {
                            resolveWithListener |= true;
                        }
                    }
                    if (height != null) {
                        String curHeight = style.getHeight();
                        int curOffsetHeight = css3Style.element.getOffsetHeight();
                        if (height.equals(curHeight) || (!height.contains("%") && (JsUtil.extractNumberValue(height) == curOffsetHeight))) { 
                            logger.info(traceLog, "{0}: Alto {1}=={2} ó {1}=={3} (no se aplicarán cambios).",
                                    new Object[]{ traceElementId, height, curHeight, curOffsetHeight });
                            resolveWithListener |= false;
                        } else {
                            resolveWithListener |= true;
                        }
                    }
                    // Agrega el listener para poder procesar el siguiente efecto
                    if (proccessNext) {
                        // When no size changes, no transition runs and the queue is advanced here.
                        // Otherwise the listener is registered before the new sizes are written,
                        // since writing them starts the transition.
                        if (!resolveWithListener) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.RESIZE });
                            resolvePendingEffects();
                        } else {
                            css3Style.addTransitionEndListener(
                                    new ProcessNextPendingEffect(EffectType.RESIZE, traceLog, traceElementId));
                        }
                    }

                    // Con esto, se desencadena el procesamiento de la transición

                    if (width != null) {
                        style.setProperty("width", width);
                    }
                    if (height != null) {
                        style.setProperty("height", height);
                    }
                }
            };

            Scheduler.get().scheduleDeferred(effectCommand);
        }

        /**
         * Ejecuta la aparición gradual de la instancia visual del componente con un efecto de movimiento.
         *
         * @param css3Style Efecto de transición actual.
         * @param appearEffect Tipo de transición con la cual hacer aparecer el componente.
         * @param duration Tiempo de duración del efecto.
         * @param mainEffect Indica si el mecanismo debe procesar el siguiente efecto de la cola.
         */
        protected void resolveAppear(final Css3Style css3Style, final AppearEffectType appearEffect, int duration, final boolean mainEffect) {
            final Element parent = css3Style.element.getParentElement();
            Style style = css3Style.element.getStyle();
            // This runs for main and attached effects alike, so any earlier hide, by display or
            // visibility, is undone before the transition starts.
            Css3Util.getDefaultVisibleDisplay(css3Style.element); // Primero establece el display original, para que
            style.setVisibility(Visibility.VISIBLE);          // luego pueda modificarse la visibilidad.
            ScheduledCommand effectCommand = null;
            logger.info(traceLog, "{0}: Resolviendo appear: Efecto {1}; ¿Es principal? {2}",
                    new Object[] { traceElementId, appearEffect, mainEffect ? "SÍ" : "NO" });
            switch (appearEffect) {
            case FADE_IN:
                if (mainEffect) {
                    css3Style.setTransitionProperty("opacity", true); //true: Agrega
                    // The start state is applied now with a zero duration, and the end value is
                    // set later in a deferred command. If both were set in one turn, the browser
                    // would only see the final opacity and the fade would not start from 0. With
                    // the defaults, opacity goes from 0 to 1 over 1000 ms.
                    css3Style.setTransitionDuration("0s");
                    style.setOpacity(0);
                }
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        css3Style.setTransitionProperty("opacity", true);
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            // Agrega el listener para poder procesar el siguiente efecto
                            css3Style.addTransitionEndListener(
                                    new ProcessNextPendingEffect(EffectType.APPEAR, traceLog, traceElementId));
                        }

                        // Con esto, se desencadena el procesamiento de la transición
                        style.setOpacity(1);
                    }
                };
                break;
            case MOVE_FROM_BOTTOM:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    // MOVE_FROM_BOTTOM starts one parent client height below: a clientHeight of
                    // 300 gives top 300px.
                    int top = parent != null ? parent.getClientHeight() : css3Style.element.getClientHeight();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(0, Style.Unit.PX);
                    style.setTop(top, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_TOP:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    int top = parent != null ? -parent.getClientHeight() : -css3Style.element.getClientHeight();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(0, Style.Unit.PX);
                    style.setTop(top, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_LEFT:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    // Start positions lie one parent client size away from the resting spot,
                    // negative for left and top. Example: a parent clientWidth of 400 with
                    // MOVE_FROM_LEFT starts at left -400px, top 0, then slides to 0,0. With no
                    // parent, the element's own client size is used and nothing is clipped.
                    int left = parent != null ? -parent.getClientWidth() : -css3Style.element.getClientWidth();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(left, Style.Unit.PX);
                    style.setTop(0, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_RIGHT:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    int left = parent != null ? parent.getClientWidth() : css3Style.element.getClientWidth();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(left, Style.Unit.PX);
                    style.setTop(0, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_LEFT_BOTTOM:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    int left = parent != null ? -parent.getClientWidth() : -css3Style.element.getClientWidth();
                    int top = parent != null ? parent.getClientHeight() : css3Style.element.getClientHeight();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(left, Style.Unit.PX);
                    style.setTop(top, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_LEFT_TOP:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    int left = parent != null ? -parent.getClientWidth() : -css3Style.element.getClientWidth();
                    int top = parent != null ? -parent.getClientHeight() : -css3Style.element.getClientHeight();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(left, Style.Unit.PX);
                    style.setTop(top, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_RIGHT_BOTTOM:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    int left = parent != null ? parent.getClientWidth() : css3Style.element.getClientWidth();
                    int top = parent != null ? parent.getClientHeight() : css3Style.element.getClientHeight();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(left, Style.Unit.PX);
                    style.setTop(top, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            case MOVE_FROM_RIGHT_TOP:
                if (mainEffect) {
                    css3Style.setTransitionProperty("left, top", true); //true: Agrega
                    css3Style.setTransitionDuration("0s");
                    int left = parent != null ? parent.getClientWidth() : css3Style.element.getClientWidth();
                    int top = parent != null ? -parent.getClientHeight() : -css3Style.element.getClientHeight();
                    style.setPosition(Position.RELATIVE);
                    if (parent != null) {
                        parent.getStyle().setOverflow(Overflow.HIDDEN);
                    }
                    style.setLeft(left, Style.Unit.PX);
                    style.setTop(top, Style.Unit.PX);
                }
                effectCommand = getAppearMoveEffectCommand(css3Style, style, duration, mainEffect);
                break;
            }

            // This is deferred so the start state set above is in place before the command writes
            // the end value.
            Scheduler.get().scheduleDeferred(effectCommand);
        }

        /**
         * Aplica el efecto de desaparición cambiando suavemente las propiedades css3.
         *
         * @param css3Style Efecto de transición actual.
         * @param disappearEffect Identificador del tipo efecto a aplicar.
         * @param duration Tiempo de duración del efecto.
         * @param mainEffect Indica si el mecanismo debe procesar el siguiente efecto de la cola.
         */
        protected void resolveDisappear(final Css3Style css3Style, DisappearEffectType disappearEffect, int duration, final boolean mainEffect) {
            final Element parent = css3Style.element.getParentElement();
            ScheduledCommand effectCommand = null;
            switch (disappearEffect) {

            case FADE_OUT:
                if (mainEffect) {
                    css3Style.setTransitionTimingFunction("ease-in-out");
                    css3Style.setTransitionProperty("opacity", true); //true: Agrega
                    css3Style.setTransitionDuration(duration + "ms");
                }
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("opacity", true);
                            css3Style.setTransitionProperty("left, top", true);
                        }
                        // Agrega el listener para poder procesar el siguiente efecto
                        double currentOpacity = JsUtil.extractNumberValue(Css3Util.getStyleProperty(css3Style.element,"opacity"));
                        // An already transparent element has no opacity change to make, so no end
                        // event would come and the queue is advanced directly. The opacity is read
                        // from the inline style attribute only, not from stylesheets.
                        if (currentOpacity != 0) {
                            if (mainEffect) {
                                ProcessNextPendingEffect transitionEndListener = new ProcessNextPendingEffect(
                                        EffectType.DISAPPEAR, traceLog, traceElementId);
                                css3Style.addTransitionEndListener(transitionEndListener);
                            }
                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setOpacity(0);
                        } else {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        }
                    }
                };
                break;

            case MOVE_TO_LEFT_BOTTOM:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }

                        // Targets lie one full parent size away. Moving left means minus the
                        // parent's offset width, right means plus it; moving up means minus its
                        // offset height, down means plus it. Example: with a 400×300 parent,
                        // MOVE_TO_LEFT_BOTTOM ends at left -400px, top 300px. With no parent, the
                        // element's own size is used.
                        double left = parent != null ? -parent.getOffsetWidth() : -css3Style.element.getOffsetWidth();
                        double top = parent != null ? parent.getOffsetHeight() : css3Style.element.getOffsetHeight();
                        double curLeft = css3Style.element.getOffsetLeft(), curTop = css3Style.element.getOffsetTop();
                        // Equal offsets mean the new values would change nothing, so no transition
                        // would run and no end event would come. The queue is advanced directly
                        // instead. The same check appears in every move case.
                        if ((curLeft == left) && (curTop == top)) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setLeft(left, Style.Unit.PX);
                            css3Style.element.getStyle().setTop(top, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_BOTTOM:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int top = parent != null ? parent.getOffsetHeight() : css3Style.element.getOffsetHeight();
                        int curTop = css3Style.element.getOffsetTop();
                        if (curTop == top) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setTop(top, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_LEFT:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int left = parent != null ? -parent.getOffsetWidth() : -css3Style.element.getOffsetWidth();
                        int curLeft = css3Style.element.getOffsetLeft();
                        if (curLeft == left) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setLeft(left, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_LEFT_TOP:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int left = parent != null ? -parent.getOffsetWidth() : -css3Style.element.getOffsetWidth();
                        int top = parent != null ? -parent.getOffsetHeight() : -css3Style.element.getOffsetHeight();
                        int curLeft = css3Style.element.getOffsetLeft();
                        int curTop = css3Style.element.getOffsetTop();
                        if ((curLeft == left) && (curTop == top)) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setLeft(left, Style.Unit.PX);
                            css3Style.element.getStyle().setTop(top, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_RIGHT:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int left = parent != null ? parent.getOffsetWidth() : css3Style.element.getOffsetWidth();
                        int curLeft = css3Style.element.getOffsetLeft();
                        if (curLeft == left) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setLeft(left, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_RIGHT_BOTTOM:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int left = parent != null ? parent.getOffsetWidth() : css3Style.element.getOffsetWidth();
                        int top = parent != null ? parent.getOffsetHeight() : css3Style.element.getOffsetHeight();
                        int curLeft = css3Style.element.getOffsetLeft();
                        int curTop = css3Style.element.getOffsetTop();
                        if ((curLeft == left) && (curTop == top)) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setLeft(left, Style.Unit.PX);
                            css3Style.element.getStyle().setTop(top, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_RIGHT_TOP:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int left = parent != null ? parent.getOffsetWidth() : css3Style.element.getOffsetWidth();
                        int top = parent != null ? -parent.getOffsetHeight() : -css3Style.element.getOffsetHeight();
                        int curLeft = css3Style.element.getOffsetLeft();
                        int curTop = css3Style.element.getOffsetTop();
                        if ((curLeft == left) && (curTop == top)) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setLeft(left, Style.Unit.PX);
                            css3Style.element.getStyle().setTop(top, Style.Unit.PX);
                        }
                    }
                };
                break;

            case MOVE_TO_TOP:
                configDisappearMoveProperties(css3Style, parent, mainEffect);
                effectCommand = new ScheduledCommand() {
                    @Override
                    public void execute() {
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        }
                        int top = parent != null ? -parent.getOffsetHeight() : -css3Style.element.getOffsetHeight();
                        int curTop = css3Style.element.getOffsetTop();
                        if (curTop == top) {
                            logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                    new Object[] { traceElementId, EffectType.DISAPPEAR });
                            // Only the main effect moves the queue on.
                            if (mainEffect) {
                                resolvePendingEffects();
                            }
                        } else {
                            // Agrega el listener para poder procesar el siguiente efecto
                            if (mainEffect) {
                                css3Style.addTransitionEndListener(
                                        new ProcessNextPendingEffect(EffectType.DISAPPEAR, traceLog, traceElementId));
                            }

                            // Con esto, se desencadena el procesamiento de la transición
                            css3Style.element.getStyle().setTop(top, Style.Unit.PX);
                        }
                    }
                };
                break;
            default:
                throw new IllegalArgumentException("Efecto de desaparición no entendido por el código: " + disappearEffect);
            }
            Scheduler.get().scheduleDeferred(effectCommand);
        }

        protected void resolveHide(Css3Style css3Style, VisibilityModeStyle visibilityModeStyle, boolean proccessNext) {
            if (visibilityModeStyle == VisibilityModeStyle.USE_DISPLAY_PROPERTY) {
                css3Style.element.getStyle().setDisplay(Display.NONE);
            } else {
                css3Style.element.getStyle().setVisibility(Visibility.HIDDEN);
            }
            // A hide has nothing to animate, so the queue is advanced at once regardless of
            // proccessNext. Hides are only queued as main effects and never attached.
            resolvePendingEffects();
        }

        /**
         * Agrega las propiedades CSS3 a los elementos para permitir el efecto de desaparición con desplazamiento.
         *
         * @param css3Style Referencia al objeto de CSS del elemento.
         * @param parent Referencia al objeto padre del elemento.
         * @param mainEffect Indica si al elemento se deben modificar las propiedades CSS o sólo al padre.
         */
        private void configDisappearMoveProperties(Css3Style css3Style, Element parent, boolean mainEffect) {
            if (parent != null) {
                // The parent clips the element once it passes the parent's edges; this is done for
                // attached effects too. Relative position makes left and top offsets from the
                // element's normal place.
                parent.getStyle().setOverflow(Overflow.HIDDEN);
            }
            if (mainEffect) {
                // Moves use the same two-step pattern. Here left and top snap to 0 with a zero
                // duration, and the deferred command sets the real duration before moving to the
                // target. Only the main effect resets the position; attached effects start from
                // wherever the element already is.
                css3Style.setTransitionDuration("0s");
                css3Style.element.getStyle().setLeft(0, Style.Unit.PX);
                css3Style.element.getStyle().setTop(0, Style.Unit.PX);
            }
            css3Style.element.getStyle().setPosition(Position.RELATIVE);
        }

        /**
         * Método auxiliar para el método resolveAppear. Implementa el ScheduleCommand el cual define la acción a
         * ejecutar.
         *
         * @param css3Style Clase auxiliar para utilizar Css3.
         * @param style Objeto para acceder a propiedades del elemento.
         * @param duration Tiempo de duración del efecto.
         * @param mainEffect Indica si al elemento se deben modificar las propiedades CSS o sólo al padre.
         * @return Objeto ScheduledCommand con la acción encapsulada.
         */
        private ScheduledCommand getAppearMoveEffectCommand(final Css3Style css3Style, final Style style, final int duration, final boolean mainEffect) {
            return new ScheduledCommand() {
                @Override
                public void execute() {
                    // Both offsets at 0 mean the element is already in place and nothing would
                    // animate. Only the main effect then advances the queue; an attached one just
                    // returns. The values are the inline left and top set by resolveAppear.
                    double left = JsUtil.extractNumberValue(style.getLeft()), top = JsUtil.extractNumberValue(style.getTop());
                    if ((left == 0) && (top == 0)) {
                        logger.info(traceLog, "{0}: Resuelto efecto {1} sin aplicar cambios.",
                                new Object[] { traceElementId, EffectType.APPEAR });
                        if (mainEffect) {
                            resolvePendingEffects();
                        }
                    } else {
                        css3Style.setTransitionProperty("left, top", true); //true: Agrega
                        if (mainEffect) {
                            css3Style.setTransitionDuration(duration + "ms");
                            css3Style.setTransitionTimingFunction("ease-in-out");
                            // Agrega el listener para poder procesar el siguiente efecto
                            css3Style.addTransitionEndListener(
                                    new ProcessNextPendingEffect(EffectType.APPEAR, traceLog, traceElementId));
                        }

                        // Con esto, se desencadena el procesamiento de la transición
                        style.setLeft(0, Style.Unit.PX);
                        style.setTop(0, Style.Unit.PX);
                    }
                }
            };
        }

        /**
         * Desaparece el widget de la vista luego de que su comportamiento actual haya sido completado.
         *
         * @param widget Widget a ocultar.
         * @param disappearEffect Tipo de efecto de desaparición.
         * @param visibilityModeStyle Modo de ocultación del elemento.
         * @param durationMs Tiempo de duración del efecto.
         * @return Manejador del efecto o secuencia.
         */
        public EffectHandler disappear(
                Widget widget,
                DisappearEffectType disappearEffect,
                VisibilityModeStyle visibilityModeStyle,
                int durationMs) {
            return disappear(widget.getElement(), disappearEffect, visibilityModeStyle, durationMs);
        }

        /**
         * Desaparece el widget de la vista luego de que su comportamiento actual haya sido completado.
         *
         * @param theElement Elemento del cual se aplicarán los efectos.
         * @param disappearEffect Tipo de efecto de desaparición.
         * @param visibilityModeStyle Modo de ocultación del elemento.
         * @param durationMs Tiempo de duración del efecto.
         * @return Manejador del efecto o secuencia.
         */
        public EffectHandler disappear(
                Element theElement,
                DisappearEffectType disappearEffect,
                VisibilityModeStyle visibilityModeStyle,
                int durationMs) {
            Css3Style css3Style = Css3Util.getStyle(theElement);
            Css3Effect disappear = newDisappearEffect(disappearEffect, durationMs, css3Style);
            Css3Effect hide = newHideEffect(visibilityModeStyle, css3Style);
            // Disappear and hide are queued as two separate steps. The hide waits for the
            // disappear's end event, so display or visibility changes only after the fade or move
            // has finished.
            addPendingEffect(disappear);
            addPendingEffect(hide);
            // The handler wraps the hide step, not the fade or move. Effects chained on it
            // therefore start only when the hide is resolved, which is after the disappear
            // transition has ended.
            return new EffectHandler(hide);
        }

        /**
         * Aparece el widget con el efecto especificado.
         *
         * @param widget Widget a ser mostrado.
         * @param appearEffect Tipo de efecto a aplicar.
         * @param durationMs Tiempo de duración del efecto.
         * @return Manejador del efecto.
         */
        public EffectHandler appear(Widget widget, AppearEffectType appearEffect, int durationMs) {
            return appear(widget.getElement(), appearEffect, durationMs);
        }

        /**
         * Aparece el widget con el efecto especificado.
         *
         * @param theElement Elemento del cual se aplicarán los efectos.
         * @param appearEffect Tipo de efecto a aplicar.
         * @param durationMs Tiempo de duración del efecto.
         * @return Manejador del efecto.
         */
        public EffectHandler appear(Element theElement, AppearEffectType appearEffect, int durationMs) {
            Css3Style css3Style = Css3Util.getStyle(theElement);
            Css3Effect appear = newAppearEffect(appearEffect, durationMs, css3Style);
            addPendingEffect(appear);
            return new EffectHandler(appear);
        }

        public EffectHandler resize(Widget widget, String width, String height, int durationMs) {
            return resize(widget.getElement(), width, height, durationMs);
        }

        public EffectHandler resize(Element theElement, String width, String height, int durationMs) {
            Css3Style css3Style = Css3Util.getStyle(theElement);
            Css3Effect resize = newResizeEffect(width, height, durationMs, css3Style);
            addPendingEffect(resize);
            return new EffectHandler(resize);
        }

        public boolean isAppeared(Element theElement) {
            // The scan starts from the newest queued effect: the last APPEAR, DISAPPEAR or HIDE
            // decides, and RESIZE entries are skipped. Only when the list has none of them does
            // the effect in progress decide, and after that the inline style.
            for (int i = pendingEffects.size() - 1; i >= 0; i--) {
                switch (pendingEffects.get(i).et) {
                case APPEAR:
                    return true;
                case DISAPPEAR:
                    return false;
                case HIDE:
                    return false;
                }
            }
            if (resolvingThis != null) {
                switch (resolvingThis.et) {
                case APPEAR:
                    return true;
                case DISAPPEAR:
                    return false;
                case HIDE:
                    return false;
                }
            }
            Style style = theElement.getStyle();
            String strOpacity = style.getOpacity();
            // An unset inline opacity counts as 1. Only inline values are checked, not
            // stylesheets. Example: opacity "0.5", display "none" or visibility "hidden" each give
            // false.
            double opacity = ((strOpacity != null) && !strOpacity.isEmpty()) ? JsUtil.extractNumberValue(strOpacity) : 1D;
            String display = style.getDisplay();
            String visibility = style.getVisibility();
            return (opacity == 1D) && !"none".equals(display) && !"hidden".equals(visibility);
        }

        /**
         * Indica si se va a loguear el procesamiento de los efectos.
         *
         * @return Verdadero para loguear el procesamiento.
         */
        public boolean isTraceLog() {
            return traceLog;
        }

        public void disableTraceLog() {
            traceLog = false;
        }

        public void enableTraceLog(String traceElementId) {
            traceLog = true;
            this.traceElementId = traceElementId;
        }

        /**
         * Cancela la ejecución de todos los efectos pendientes.
         */
        public void cancelPending() {
            logger.info(traceLog, " {0}: Cancelando todos los efectos pendientes",
                    new Object[] { traceElementId });
            // A transition already running keeps its end listener. When it ends, it finds the list
            // empty, clears the state and fires the last listener as usual.
            pendingEffects.clear();
            resolvingPendingEffects = false;
            resolvingThis = null;
        }

        /**
         * Cuando se agregan múltiples efectos a un elemento, no es posible determinar cuál será el último de todos
         * ellos.
         *
         * Cada vez que es invocado este método, el anterior TransitionEndListener es reemplazado por el
         * nuevo.
         *
         * Este Evento es disparado cuando no hay efectos pendientes.
         *
         * @param autoRemove Indica si se debe o no eliminar luego de ser disparado.
         * @param  lastTransitionEndListener Listener a invocar cuando no queden efectos pendientes.
         */
        public void setLastTransitionEndListener(boolean autoRemove, TransitionEndListener lastTransitionEndListener) {
            this.lastTransitionEndListener = lastTransitionEndListener; // Reemplaza, aunque sea null
            // With autoRemove true, the listener is cleared after its first call.
            this.autoRemoveLastTransitionEndListener = autoRemove;
        }

        private Css3Effect newAppearEffect(AppearEffectType appearEffect, int durationMs, Css3Style css3Style) {
            Css3Effect appear = new Css3Effect();
            appear.et = EffectType.APPEAR;
            appear.ae = appearEffect;
            appear.cs = css3Style;
            appear.duration = durationMs;
            return appear;
        }

        private Css3Effect newResizeEffect(String width, String height, int durationMs, Css3Style css3Style) {
            Css3Effect resize = new Css3Effect();
            resize.et = EffectType.RESIZE;
            resize.width = width;
            resize.height = height;
            resize.cs = css3Style;
            resize.duration = durationMs;
            return resize;
        }

        private Css3Effect newHideEffect(VisibilityModeStyle visibilityModeStyle, Css3Style css3Style) {
            Css3Effect hide = new Css3Effect();
            hide.et = EffectType.HIDE;
            hide.vms = visibilityModeStyle;
            hide.cs = css3Style;
            return hide;
        }

        private Css3Effect newDisappearEffect(DisappearEffectType disappearEffect, int durationMs, Css3Style css3Style) {
            Css3Effect disappear = new Css3Effect();
            disappear.et = EffectType.DISAPPEAR;
            disappear.de = disappearEffect;
            disappear.cs = css3Style;
            disappear.duration = durationMs;
            return disappear;
        }

        {
            // The list is created in the instance initializer, which runs before any constructor
            // body, so it is never null.
            this.pendingEffects = new ArrayList<Css3Effect>();
        }

    }

    /**
     * Listener del fin de una transición CSS3. Debe agregarse a un elemento y removerse luego de su procesamiento.
     */
    public static abstract class TransitionEndListener {
        private JavaScriptObject callback;

        public abstract void onTransitionEnd(NativeEvent event);

        /**
         * This is called from the native addTransitionEndListener. Each add replaces the stored
         * function, so a listener instance should be on one element at a time, or the earlier
         * registration can no longer be removed.
         */
        private final void setCallback(JavaScriptObject callback) {
            this.callback = callback;
        }

        /**
         * Remueve este listener del elemento referenciado.
         *
         * @param element Elemento asociado. Debe ser el mismo al que se agregó el listener.
         */
        public final void removeTransitionEndListener(Element element) {
            // A null element is ignored.
            if (element != null) {
                Css3Util.getStyle(element).removeTransitionEndListener(this);
            }
        }
    }
}
