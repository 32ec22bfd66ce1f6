/*
 * Runs a full-screen MIDP canvas with splash logos, a main menu, options, a language picker, a
 * duration picker, two help pages, an about page and an animated running screen; the running
 * screen plays MIDI music and then repeatedly the highest playTone note. The constructor starts a
 * thread running run(), which prepares images, music and layout whenever the screen changes, then
 * calls repaint and serviceRepaints about every 66 ms. paint both consumes the key that keyPressed
 * left in pendingKey and draws, and switches screens through setScreen, which only raises flags
 * the loop acts on next pass. Text comes from a bitmap font strip, and the language and sound
 * choice live in a record store that is read after the second logo and rewritten when the loop
 * ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MosquitoRepellent extends Canvas implements Runnable {

    /**
     * One row per language, in the same order as languageNames, so selectedLanguage indexes both.
     * The slots getLabel reads are fixed: 1 to 3 the main-menu labels, 4 about, 5 and 6 the
     * start-submenu labels, 7 and 8 the two help pages, 9 to 18 the ten tips, 19 language, 20 the
     * sound prefix, 21 duration, 22 unlimited, 23 and 24 yes and no, 25 the running-screen notice.
     * Inserting or removing an entry shifts every later label of that row.
     */
    private static String[][] localeStrings = {
        {"Press any key to start", "Start", "Info", "Exit", "About", "Start repellent",
         "How does it work?", "Every known species hear sounds in different spectrums. For example, the human being can only register sound between 20 - 20.000Hz. The Hz or Hertz is the unit which sound frequency is measured. Noises higher than 20.000Hz cannot be perceived.",
         "This application is designed to reproduce or imitate the sound made by a male mosquito at frequencies higher than 20.000Hz. Of course this cannot be heard by humans, but it's heard by the female mosquito, who will in turn avoid all encounters with male mosquitos.",
         "Did you know mosquitos are attracted to heat, light, damp, bright colors and sweet odours?",
         "Did you know mosquitos do not feed on blood as we imagine, but they do feed on such things as sugar, leftover food, plants and water?",
         "Did you know mosquitos are more active at dawn and at dusk?",
         "Did you know that only the female mosquito bites, 6 times their entire life, and they do it because they need human or animal blood to be able to reproduce?",
         "Did you know there are more than three thousand different types of mosquitos worldwide, most live in the tropics but some do live in the Arctic?",
         "Did you know that the wings of a mosquito beats between 300-600 times per second?",
         "Did you know that the male mosquito can find a female mosquito by listening to the sound of its beating wings? And they can identify the right species through the tone of the wings.",
         "Did you know that not all mosquitos transmit diseases?",
         "Did you know mosquitos do not transmit HIV / AIDS?",
         "Did you know mosquitos are arthropods like lobsters, spiders, bees, fleas and barnacles?",
         "Language", "Sound:", "Time:", "Unlimited", "Yes", "No",
         "An ultrasound mosquito repellent is being emitted. This ultrasound is uroonaudible to humans but not to mosquitos"
        },
        {"Premere qualsiasi tasto per iniziare.", "Iniziare", "Info", "Uscire", "Riguardo a", "Iniziare repellente",
         "Come funziona?", "Ogni specie viva udente percepisce l\u2019audio entro uno spettro diverso. Gli esseri umani, per esempio, possono soltanto ascoltare i rumori da 20 fino a 20.000 Hz. Gli Hz o Hertz, \u00e8 un\u2019unit\u00e0 che misura la frequenza dell\u2019onda sonora. Tutti i rumori che eccedano la barriera udibile non si possono percepire.",
         "Quest\u2019applicazione \u00e8 disegnata per riprodurre un rumore che imita le zanzare maschio di frequenza superiore ai 20.000 Hz per cui non pu\u00f2 essere ascoltata dagli esseri umani, invece s\u00ec dalle zanzare femmine, le cui provano ad evitare gli incontri con i maschi.",
         "Sai che le zanzare sono attrate dal caldo, dalla luce, dall\u2019umidit\u00e0 e dai colori brillanti e gli odori dolci?",
         "Sai che le zanzare non si alimentano con il sangue, come si pensa, anzi, si alimentano, tra le altre cose, dello zucchero, dei resti di cibo, delle piante e dell\u2019 acqua?",
         "Sai che le zanzare Sono pi\u00f9 attive la sera che di mattina?",
         "Sai che solo le femmine pungono, solo 6 volte in tutta la sua vita, e lo fanno perche hanno bisogno del sangue dell\u2019uomo o degli animali per riprodursi?",
         "Sai che esistono oltre tremila classi diverse di zanzare nel mondo. La maggioranza vive nei tropici, per\u00f2 anche nell\u2019Artico?",
         "Sai che l\u2019ala delle zanzare batte tra 300-600 volte il secondo?","Sai che le zanzare maschio possono trovare la femmina ascoltando il rumore del suo battito d'ali. Identificano la specie corretta mediante il tono delle ali della femmina?",
         "Sai che non tutte le zanzare trasmettono malattie?","Sai che le zanzare non trasmettono l'HIV/AIDS?",
         "Sapevi che le zanzare sono artropodi, come le aragoste, ragno, api e pulci?","Idioma","Suono:","Durata:","Ilimitato","se","non",
         "Si emette un ultrasuono repellente delle zanzare. Questo ultrasuono \u00e8 impercettibile per l'essere umano, invece \u00e8 udibile dalle zanzare"
        },
        {"Carrega em qualquer tecla para come\u00e7ar","Iniciar","Info","Sair","Sobre","Iniciar repelente",
         "Como funciona?","Cada esp\u00e9cie viva que ouve percebe o som de um espectro diferente. Os humanos, por exemplo, apenas conseguem perceber sons desde 20 at\u00e9 20.000Hz. Os Hz ou Hetz, s\u00e3o uma unidade que mede a frequ\u00eancia de uma onda sonora. Qualquer som que supere a barreira aud\u00edvel n\u00e3o se consegue perceber.",
         "Esta aplica\u00e7\u00e3o est\u00e1 desenhada para reproduzir um som que imita o mosquito macho de frequ\u00eancias superiores aos 20.000Hz pelo que n\u00e3o pode ser ouvida por humanos, mas sim pelos mosquitos f\u00eamea, que tentam evitar os encontros com os machos.",
         "Sabias que os mosquitos s\u00e3o atra\u00eddos pelo calor, luz, humidade, cores brilhantes e cheiros doces?",
         "Sabias que os mosquitos n\u00e3o se alimentam de sangue, como por vezes pensamos, e sim de (entre outras coisas) a\u00e7\u00facares, restos de comida, de plantas e \u00e1gua?",
         "Sabias que os mosquitos s\u00e3o mais activos ao entardecer e ao amanhecer?",
         "Sabias que apenas as f\u00eameas picam, apenas 6 vezes em toda a sua vida, e o fazem porque necessitam do sangue do homem e deos animais para se poderem reproduzir?",
         "Sabias que existem mais de tr\u00eas mil tipos diferentes de mosquitos em todo o mundo. A maioria vive nos tr\u00f3picos, mas algums vivem no \u00c1rtico?",
         "Sabias que o mosquito macho pode encontrar a f\u00eamea ao ouvir o so das suas asas a bater. Identificam a esp\u00e9cie correcta atrav\u00e9s do tom das asas da f\u00eamea?",
         "Sabias que nem todos os mosquitos transmitem doen\u00e7as?","Sabias que os mosquitos n\u00e3o transmitem o VIH/SIDA?",
         "Sabias que os mosquitos s\u00e3o antr\u00f3podos, como as lagostas, aranhas, abelhas, pulgas e percebes?",
         "Sabias que os mosquitos s\u00e3o antr\u00f3podos, como as lagostas, aranhas, abelhas, pulgas e percebes?",
         "Idioma","Som:","Dura\u00e7\u00e3o:","Ilimitada","Sim","N\u00e3o",
         "est\u00e1 a ser emitido um ultra-som repelente de mosquitos. Este ultra-som \u00e9 inaud\u00edvel pelos humanos, e aud\u00edvel pelos mosquitos."
        },
        {"Um zu starten, brauchst Du nur auf irgendeine Taste zu dr\u00fccken.","Starten","Info","Aussteigen",
         "\u00dcber","Starten","Wie funktioniert das?","Jedes Lebewesen, welches \u00fcber einen H\u00f6rsinn verf\u00fcgt, nimmt die Laute in einem unterschiedlichen Spektrum wahr. Die Menschen zum Beispiel k\u00f6nnen nur Schallwellen von 20 bis 20.000Hz erfassen. Hertz ist eine Einheit, mit der die Frequenz der Schallwelllen gemessen wird.  Alle Schallwellen, die oberhalb dieses Bereiches liegen, sind nicht h\u00f6rbar.",
         "Diese Anwendung ist darauf ausgelegt, einen Ton zu erzeugen, der  sehr stark den Lauten \u00e4hnelt, die von M\u00e4nnchen ausgesto\u00dfen werden. Diese Laute liegen in einem Frequenzbereich oberhalb von 20.00Hz und sind daher nicht f\u00fcr das menschliche Geh\u00f6r wahrnehmbar. Das gilt jedoch nicht f\u00fcr die Weibchen, die einem Zusammentreffen mit den M\u00e4nnchen auf jeden Fall vermeiden wollen.",
         "Wusstest Du, dass die M\u00fccken von W\u00e4rme, Licht, Feuchtigkeit, leuchtenden Farben und und s\u00fc\u00dflichen Ger\u00fcchen angezogen werden.",
         "Wusstest Du, dass sich M\u00fccken, nicht so wie wir manchmal denken, von Blut ern\u00e4hren, sondern von Zucker, Speiseresten, Pflanzen und Wasser, unter anderem.",
         "Wusstest Du, dass die M\u00fccken bei Sonnenuntergang aktiver sind als bei Sonnenaufgang?",
         "Wusstest Du, dass einzig und allein die Weibchen stechen und zwar nur sechsmal in ihrem ganzen Leben und dass sie das Blut der Menschen bzw. der Tiere brauchen, um sich fortzupflanzen?",
         "Wusstest Du, dass es weltweit mehr als 3.000 M\u00fcckenarten gibt? Die Mehrheit davon lebt in den Tropen, aber einige leben sogar in der  Arktis.",
         "Wusstest Du, dass eine M\u00fccke pro Sekunde zwischen 300 und 600 Mal mit den Fl\u00fcgeln schl\u00e4gt?",
         "Wusstest Du, dass eine m\u00e4nnliche M\u00fccke das Weibchen an dem Ger\u00e4usch erkennnen kann, dass durch das Schlagen der Schwingen erzeugt wird. Die jeweilige weibliche Spezie wird durch den Ton der Fl\u00fcgel identifiziert.",
         "Wusstest Du, dass nicht alle M\u00fccken Krankheiten \u00fcbertragen?",
         "Wusstest Du, dass durch  M\u00fccken nicht  HIV/AIDS \u00fcbertragen wird.",
         "Wusstest Du, dass M\u00fccken zu den Gliederf\u00fc\u00dflern z\u00e4hlen, wie die Spinnen, Bienen, Heuschrecken, und Fl\u00f6he?",
         "Sprache","Klang:","Dauer:","Grenzenlose","Ja","Nein",
         "Ein Ultraschalll wird abgegeben, welcher von dem Menschen nicht erfasst wird, aber doch von den Moskitos, und diese somit abschreckt."
        },
        {"Appuie sur n'importe qu'elle touche pour commencer","Commencer","Info","Quitter","A propos de","Commencer r\u00e9pulsif",
         "Comment fonctionne","Chaque esp\u00e8ce vivante per\u00e7oit le son dans un spectre diff\u00e9rent. L'\u00eatre humain, par exemple, peut seulement entendre les sons depuis 20 jusqu'\u00e0 20.000Hz. Les Hz ou Hertz sont des unit\u00e9s qui mesure la fr\u00e9quence de l'onde sonore. Tout son qui d\u00e9passe la barri\u00e8re audible ne peut pas \u00eatre per\u00e7u.",
         "Cette application est con\u00e7ue pour reproduire un son qui imite le moustique m\u00e2le de fr\u00e9quences sup\u00e9rieures aux 20.000Hz, le pourquoi il ne peut pas \u00eatre entendu par les hommes mais bien par les moustiques femelles, lesquelles essayent d'\u00e9viter les rencontres avec les m\u00e2les.",
         "Savais-tu que les moustiques sont attir\u00e9s par la chaleur, la lumi\u00e8re, l'humidit\u00e9, les couleurs brillantes et les parfums sucr\u00e9s ?",
         "Savais-tu que les moustiques ne se nourrisent pas de sang comme parfois nous pensons, mais (entre autres choses) des sucres, des restes de repas, de plantes et d'eau ?",
         "Savais-tu que les moustiques sont plus actifs \u00e0 la tomb\u00e9e du jour et au lever du jour ?",
         "Savais-tu que seule les femelles piquent ? seulement 6 fois dans toute leurs vie, et le font parce qu'ont-elles ont besoin du sang de l'homme ou des animaux pour pouvoir se reproduire ?",
         "Savais-tu qu'ils existent plus de trois mille classes diff\u00e9rentes de moustiques dans le monde. La majorit\u00e9 vivent dans les tropiques, mais certaines vivent m\u00eame en Arctique ?",
         "Savais-tu que l'aile d'un moustique bat entre 300-600 fois par seconde?",
         "Savais-tu que le moustique m\u00e2le peut trouver la femelle en \u00e9coutant le son de ses ailes qui battent ? Il identifie l'esp\u00e8ce correcte par le ton des ailes de la femelle ?",
         "Savais-tu que certains moustiques ne transmettent de maladies ?","Savais-tu que les moustiques ne transmettent pas le VIH/SIDA ?",
         "Savais-tu que les moustiques sont des arthropodes, comme les sauterelles, les araign\u00e9es, les abeilles, les puces et les pouce-pied ?","Langue","Son:","Dur\u00e9e:","Ilimit\u00e9","Oui","Ne",
         "Un ultra-son repoussant les moustiques est en cours d'\u00e9mission. Cet ultra-son est inaudible par les hommes, mais audible par les moustiques"

        },
        {"Pulsa cualquier tecla para empezar","Iniciar","Info","Salir","Acerca de","Iniciar repelente","\u00bfC\u00f3mo funciona?",
         "Cada especie viva oyente percibe el sonido dentro de un espectro diferente. Los humanos, por ejemplo, solo podemos o\u00edr los sonidos desde 20 hasta 20.000Hz. Los Hz o Herzios, son una unidad que mide la frecuencia de la onda sonora. Todo sonido que supere la barrera audible no se puede percibir.",
         "Esta aplicaci\u00f3n est\u00e1 dise\u00f1ada para reproducir un sonido que imita el mosquito macho de frecuencias superiores a los 20.000Hz por lo cual no puede ser o\u00edda por los humanos, pero s\u00ed por los mosquitos hembra, los cuales intentan evitar los encuentros con los machos.",
         "\u00bfSab\u00edas que los mosquitos Son atra\u00eddos por el calor, la luz, la humedad, los colores brillantes y los olores dulces?",
         "\u00bfSab\u00edas que los mosquitos No se alimentan de sangre, como a veces pensamos, sino que lo hacen de (entre otras cosas) az\u00facares, restos de comida, de plantas y agua?",
         "\u00bfSab\u00edas que los mosquitos Son m\u00e1s activos al atardecer y al amanecer?",
         "\u00bfSab\u00edas que s\u00f3lo las hembras pican, s\u00f3lo 6 veces en toda su vida, y lo hacen porque necesitan de la sangre del hombre o de los animales para poder reproducirse?",
         "\u00bfSab\u00edas que los mosquitos Existen m\u00e1s tres mil clases diferentes de mosquitos en el mundo. La mayor\u00eda viven en los tr\u00f3picos, pero algunos incluso viven el \u00c1rtico?",
         "\u00bfSab\u00edas que el ala de mosquito bate entre 300-600 veces por segundo?",
         "\u00bfSab\u00edas que el mosquito macho puede encontrar a la hembra al escuchar el sonido de sus alas batiendo. Identifican la especie correcta mediante el tono de las alas de la hembra?",
         "\u00bfSab\u00edas que no todos los mosquitos transmiten enfermedades?","\u00bfSab\u00edas que los mosquitos no trasmiten el VIH/SIDA?",
         "\u00bfSab\u00edas que los mosquitos son artr\u00f3podos, como las langostas, ara\u00f1as, abejas, pulgas y barnaclas?","Idioma",
         "Sonido:","Duraci\u00f3n:","Ilimitada","S\u00ed","No",
         "Se est\u00e1 emitiendo un ultrasonido repelente de mosquitos. Este ultrasonido es inaudible por los humanos, pero si por los mosquitos"

        },
        {"Naci\u015bnij dowolny przycisk \u017ceby rozpocz\u0105\u0107","Start","Info","Wyj\u015b\u0107","O nas","Uruchomi\u0107",
         "Jak to dzia\u0142a?","Ka\u017cdy \u017cywy organizm odbiera inny wachlarz d\u017awi\u0119k\u00f3w kt\u00f3re s\u0105 w stanie s\u0142ysze\u0107. Na przyk\u0142ad, cz\u0142owiek s\u0142yszy d\u017awieki od 20 do 20.000Hz. Hz, czyli Hertzy, to jednostka kt\u00f3ra mierzy frekwencje fal d\u017awi\u0119kowych. Je\u015bli jaki\u015b d\u017awi\u0119k przekroczy 20.000Hz, przeci\u0119tny cz\u0142owiek nie b\u0119dzie w stanie go us\u0142ysze\u0107.",
         "Ta aplikacja jest przeznaczona do odtwarzania d\u017awi\u0119ku kt\u00f3ry na\u015bladuje d\u017awi\u0119k m\u0119skiego komara o frekwencji ponad 20.000Hz. Ten d\u017awi\u0119k tylko mog\u0105 s\u0142ysze\u0107 \u017ce\u0144skie komary, kt\u00f3re staraj\u0105 si\u0119 nie zbli\u017ca\u0107 si\u0119 do m\u0119skich.",
         "Wiedziales ze komary sa przyciagane przez cieplo, swiatlo, wilgoc, kolory i slodkie zapachy?","Wiedziales ze komary nie odzywiaja sie krwia, jak czesto sie uwaza, tylko przewaznie jedza cukry, resztki jedzenia i kwiat oraz wode.",
         "Wiedziales ze komary sa aktywniejsze z rana i wieczorem?","Wiedziales ze komarzyce kluja maksymalnie 6 razy w swoim zyciu i poniewaz potrzebuja krwi do rozmnozenia sie?",
         "Wiedziales ze istnieja ponad 3000 roznych typow komarow na calym swiecie? Wiekszosc zyje w klimach tropikalnych, ale niektore nawet na Antarktydzie.",
         "Wiedziales ze skrzydla komarow bija 300-600 razy na sekunde?","Wiedzialez ze meski komar moze znalezc komarzyce po dzwieku jej skrzydelek?",
         "Wiedziales ze nie wszystkie komary przenosza choroby?","Wiedziales ze komary nie przenosza wirusa HIV/AIDS?",
         "Wiedziales ze komary naleza do rodziny stawonogich, razem z langustami, pajakami, pszczolami, pchlami i wasonogami?",
         "J\u0119zyk","D\u017awi\u0119ku:","Czas:","Bez Granic","Tak","Nr",
         "Odtwarza sie dzwiek wysokiej frekwencji. Ten dzwiek jest slyszalny przez komary ale nieslyszalny przez czlowieka"}
    };
    /**
     * Shown by the about screen, each entry as its own centred, wrapped block; getItemCount(0) and
     * getLabel(0, i) also describe it as a four-item list.
     */
    private static String[] copyrightLines = {
        "Copyright 2009", "Sample Apps", "Studio Ltd.", "All Rights Reserved"
    };
    /**
     * Shown by the language picker; the position picked becomes selectedLanguage, so the order
     * must match the rows of localeStrings, and the value must fit in one byte because it is saved
     * as one.
     */
    private static String[] languageNames = {
        "English", "Italiano", "Portugues", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Polski"
    };
    /**
     * Labels for the first four duration choices; the fifth is drawn from the localized unlimited
     * text through getLabel, and the matching millisecond values are set in the duration picker's
     * FIRE branch.
     */
    private static String[] timeOptions = {
        "00:30", "01:00", "03:00", "06:00", "Unlimited"
    };
    /**
     * Label positions {x, y} for the three main-menu entries, written by run each time the main
     * menu is entered and read by paint when it draws the buttons.
     */
    private static int[][] mainMenuPositions = {
        {0, 0}, {0, 0}, {0, 0}
    };
    /**
     * Label positions {x, y} for the four options entries; entries 0 and 1 (sound on and sound
     * off) get the same y because only one of them is drawn at a time.
     */
    private static int[][] optionsMenuPositions = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    /**
     * Label positions {x, y} for the two start-submenu entries, laid out by run in the same way as
     * the main menu.
     */
    private static int[][] startMenuPositions = {
        {0, 0}, {0, 0}
    };
    private MIDlet midlet;
    /**
     * Set until the first paint, which only records the canvas size into screenWidth and
     * screenHeight; every layout computed in run depends on those two values.
     */
    private boolean firstFrame;
    /**
     * Raised by setScreen and cleared by run once it has loaded the new screen's resources and
     * layout, so a switch made inside paint takes effect on the loop's next pass.
     */
    private boolean stateChanged;
    /**
     * Set whenever visible content changes; most screens draw only while it is set and clear it
     * afterward, and act on keys only while it is clear.
     */
    boolean needsRedraw;
    /**
     * Current screen number as listed on paint; starts at -5, the first logo.
     */
    private int screenState;
    /**
     * True when no saved settings were found after the logos; the language picker then opens with
     * no back action, and the first entry to the main menu clears it.
     */
    private boolean noSavedRecords;
    /**
     * MIDI player for the menu or running-screen music. stopPlayer releases it but leaves the
     * field set, so a non-null value does not mean a usable player.
     */
    private Player player = null;
    /**
     * Row of localeStrings that getLabel reads; saved as the first record on exit.
     */
    private int selectedLanguage;
    /**
     * Bitmap font read by drawText: rows of 26 cells, each 12 by 18 pixels. The menus and the
     * running screen load different font images, and leaving the running screen sets this to null
     * so run reloads the menu font.
     */
    private Image fontImage;
    /**
     * A character's position in this string is its font cell: row index / 26, column index % 26,
     * and its two margins start at glyphMargins[2 * index]. Characters not found here, apart from
     * space, are skipped both when drawing and when measuring.
     */
    private String fontCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd!\"#$%&\'()*+,-./0123456789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c";
    /**
     * Two numbers per fontCharset character: the pixels trimmed from the left and from the right
     * of its 12-pixel cell. The first pair, 2 and 2, leaves the first character 8 pixels wide.
     */
    private int[] glyphMargins = {
        2, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 3, 3, 2, 3, 2, 5, 4, 3, 2, 2, 2, 3, 3, 2, 2, 3, 2, 3, 2, 3,
        3, 3, 2, 2, 2, 3, 3, 3, 2, 3, 2, 2, 2, 1, 1, 2, 2, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3,
        3, 5, 4, 4, 4, 3, 3, 5, 4, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 4, 3, 4, 3, 3, 3, 3, 3, 1, 1, 3, 3, 3, 3, 4,
        3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 3, 2, 3, 3, 3, 3, 3, 3, 1, 0, 4, 4, 4, 4, 3, 3, 4, 4, 3, 2, 2,
        2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 5, 4, 3, 3, 3, 2, 3, 3, 2, 1, 2, 1, 5, 4, 4, 4, 4, 4, 4, 4, 3, 2, 5, 4, 4, 4, 5, 4, 4, 4, 3,
        3, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 5, 4, 3, 3, 3, 3, 3, 3, 3, 2, 3, 2, 5, 4, 2,
        2, 3, 2, 3, 2, 3, 3, 2, 1, 3, 2, 3, 3, 1, 0, 3, 3, 3, 2, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 2, 3, 3, 3,
        3, 3, 2, 2, 2, 2, 1, 2, 2, 2, 1, 3, 2, 1, 0, 0, 0, 1, 1, 1, 1, 3, 2, 3, 2, 0, 1, 3, 2, 3, 3, 3, 3, 3, 3, 4,
        3, 2, 2, 3, 3, 3, 3, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 2, 3, 3, 1,
        0, 3, 3, 3, 2, 3, 3, 2, 1, 1, 1, 2, 2, 2, 1, 3, 3, 3, 3, 2, 1, 3, 3, 3, 2, 2, 0, 3, 2, 3, 1, 3, 3, 3, 2, 3,
        3, 3, 3, 3, 3, 3, 1, 3, 3, 3, 1, 4, 3, 3, 3, 4, 3, 4, 3, 4, 3, 4, 3
    };
    /**
     * Scratch buffers that drawWrappedText reuses for the word being read and the line being
     * built; both are emptied at the start of every call.
     */
    private StringBuffer wordBuffer = new StringBuffer();
    private StringBuffer lineBuffer = new StringBuffer();
    /**
     * Overflow of the text below the box, in pixels, measured once while scrollY is at the top;
     * the scroll thumb's full travel maps onto this value.
     */
    private int scrollRange;
    /**
     * Overflow still left below the box at the current scroll position, recomputed on every text
     * draw.
     */
    private int scrollOffset;
    /**
     * The y just below the last drawn line; used for the thumb and by paint to decide whether DOWN
     * may scroll further.
     */
    private int textEndY;
    private int screenWidth;
    private int screenHeight;
    private Random random = new Random();
    /**
     * Index passed to getLabel(1, ...): 0 to 9 pick a tip, 10 the running notice.
     */
    private int tipIndex = 0;
    /**
     * Which of the two beam frames is drawn; toggled every 300 ms.
     */
    private int lightFrame = 0;
    /**
     * Flips every 25 seconds on the running screen: when true the second spiral and a tip are
     * drawn, otherwise the first spiral and the dead mosquitoes.
     */
    private boolean altSpiralShown;
    private Image backgroundImage;
    private int spiralWidth;
    private int spiralHeight;
    private int spiralX;
    private int spiralY;
    /**
     * Cycles 0 to 3 over the four equal-width frames of the smoke strip.
     */
    private int smokeFrame;
    private int smokeFrameWidth;
    private int smokeFrameHeight;
    private int smokeX;
    private int smokeY;
    private int lightX;
    private int lightY;
    /**
     * Half the beam strip width, since the strip holds two frames side by side.
     */
    private int lightFrameWidth;
    private int lightFrameHeight;
    private int lightDestX;
    private int lightDestY;
    /**
     * A quarter of the dead-mosquito strip width, one frame per mosquito.
     */
    private int mosquitoFrameWidth;
    private int mosquitoFrameHeight;
    /**
     * Highest mosquito frame drawn; runs from -1, which draws none, to 3, which draws all four.
     */
    private int mosquitoFrame;
    private String probeText = "Hola que tal, com va aixo?";
    /**
     * Times of the last tone tick, beam toggle, mosquito step and countdown tick; paint compares
     * each with currentTimeMillis so these animations keep wall-clock rates whatever the frame
     * rate.
     */
    private long lastToneTime;
    private long lastLightFrameTime;
    private long lastMosquitoFrameTime;
    private long lastTimerTick;
    private int toneRamp;
    private Image spiralAltImage;
    private Image smokeImage;
    private Image lightImage;
    private Image baseLightImage;
    private Image lightBeamImage;
    private Image deadMosquitoImage;
    /**
     * Screen x, y pairs, one per dead-mosquito frame: frame i is drawn at entries 2i and 2i + 1,
     * so the four frames use all eight numbers.
     */
    private int[] deadMosquitoPositions = {
        11, 130, 200, 257, 150, 67, 44, 225
    };
    /**
     * Gap in pixels between the bottom of the base light image and the first line of a tip.
     */
    private int tipTopOffset;
    /**
     * Milliseconds left before the running screen ends the program, or -1000 for no limit.
     */
    private long timerRemaining;
    /**
     * Makes the first switch to the tip view show the running notice, index 10, instead of a
     * random tip.
     */
    private boolean firstTipPending;
    /**
     * Start time shared by several timers: the 3.5-second logo delays and the 25-second tip switch
     * on the running screen.
     */
    private long tipStartTime;
    private Image buttonImage;
    private Image selectedButtonImage;
    /**
     * Corner icons, loaded once and kept, since clearImages does not release them.
     */
    private Image okIcon;
    private Image backIcon;
    /**
     * Highlighted entry on menus and pickers, and on the help screen the page shown (0 or 1); run
     * resets it on each screen entry.
     */
    private int selectedItem;
    /**
     * When false no MIDI player is started; saved as the second record on exit.
     */
    private boolean soundEnabled = true;
    /**
     * Pixels from a button's top to its label's top: half the button height minus 9, which is half
     * the 18-pixel text height, so the label sits centred.
     */
    private int buttonTextOffset;
    /**
     * Triangle corners x1, y1, x2, y2, x3, y3 for the picker arrows, computed by run when the
     * language or duration picker is entered.
     */
    private int[] rightArrowCoords = {
        0, 0, 0, 0, 0, 0
    };
    private int[] leftArrowCoords = {
        0, 0, 0, 0, 0, 0
    };
    /**
     * y of the picker title, 54 pixels above the button.
     */
    private int headerY;
    /**
     * Bounds of the text box on the help and about screens, computed by run on entry.
     */
    private int textBoxWidth;
    private int textBoxHeight;
    private int textBoxY;
    private int textBoxX;
    /**
     * On the text screens the topmost allowed scrollY (box top plus 6); on the pickers the y of
     * the button's top.
     */
    private int listTopY;
    /**
     * y of the first text line; moves in 18-pixel steps and never goes above listTopY.
     */
    private int scrollY;
    /**
     * Asks the next text draw to measure scrollRange; raised whenever scrolling restarts from the
     * top.
     */
    private boolean scrollNeedsUpdate;
    /**
     * Last key action stored by keyPressed for paint to consume; -1000 means none.
     */
    private int pendingKey = -1000;
    /**
     * Ends the run loop, after which settings are saved and the MIDlet is destroyed.
     */
    private boolean exitRequested;
    /**
     * Target frame length in milliseconds, about 15 frames per second.
     */
    private int frameDelay = 66;
    /**
     * Lets paint ask the loop thread to stop the player, so stopPlayer runs between frames rather
     * than during drawing.
     */
    private boolean stopAudioRequested;

    /**
     * Number of entries in each list that getLabel serves; paint and run use it to wrap or clamp
     * selectedItem and to lay out menus. Ids: 0 about lines, 1 tips, 2 main menu, 3 options, 4
     * languages, 5 and 6 help pages, 7 and 8 picker titles, 9 durations, 10 start submenu; any
     * other id counts as one.
     */
    private static int getItemCount(int contentId) {
        switch (contentId) {
            case 0:
                return 4;
            case 1:
                return 10;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 7;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 5;
            case 10:
                return 2;
            default:
                return 1;
        }
    }
    /**
     * Maps a list id and entry index to display text in the current language. Indexes are not
     * checked against getItemCount, so an index past a list's end reaches past its array.
     */
    private String getLabel(int contentId, int index) {
        switch (contentId) {
            case 0:
                return copyrightLines[index];
            case 1:
                // Index 10 lies beyond the ten tips and yields the running notice in slot 25;
                // indexes 0 to 9 map to slots 9 to 18.
                if (index == 10) {
                    return localeStrings[selectedLanguage][25];
                }
                return localeStrings[selectedLanguage][index + 9];
            case 2:
                // Main menu entries 0 to 2 are slots 1 to 3.
                return localeStrings[selectedLanguage][index + 1];
            case 3:
                // Options: entries 0 and 1 join the sound prefix with yes or with no, each the
                // label of one sound state, then come about and language.
                if (index == 0) {
                    return localeStrings[selectedLanguage][20] + " " + localeStrings[selectedLanguage][23];
                } else if (index == 1) {
                    return localeStrings[selectedLanguage][20] + " " + localeStrings[selectedLanguage][24];
                } else if (index == 2) {
                    return localeStrings[selectedLanguage][4];
                } else {
                    return localeStrings[selectedLanguage][19];
                }
            case 4:
                return languageNames[index];
            case 5:
                return localeStrings[selectedLanguage][7];
            case 6:
                return localeStrings[selectedLanguage][8];
            case 7:
                return localeStrings[selectedLanguage][21];
            case 8:
                return localeStrings[selectedLanguage][19];
            case 9:
                // Durations: the first four come from timeOptions; index 4 breaks out to the
                // unlimited text below, which also serves any unknown id.
                if (index < 4) {
                    return timeOptions[index];
                }
                break;
            case 10:
                // Start submenu entries 0 and 1 are slots 5 and 6.
                return localeStrings[selectedLanguage][index + 5];
        }
        return localeStrings[selectedLanguage][22];
    }

    /**
     * Starts in full-screen mode on the first logo with every flag raised, so the loop's first
     * pass loads that logo, then starts the loop thread, which runs until exitRequested is set.
     */
    public MosquitoRepellent(MIDlet midlet) {
        this.midlet = midlet;
        this.firstFrame = true;
        this.stateChanged = true;
        this.needsRedraw = true;
        setFullScreenMode(true);
        this.screenState = -5;
        new Thread(this).start();
    }
    /**
     * Stops, deallocates and closes the current player, swallowing any exception from those calls.
     */
    private void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
            }
        } catch (Exception e) {
            // ignore playback errors
        }
    }
    /**
     * Draws text in the bitmap font with its top-left at (x, y). Each known character is copied
     * from its 12 by 18 cell trimmed by its two margins, and x advances by the trimmed width plus
     * one pixel of spacing; a space adds 6 pixels and any other character adds nothing.
     */
    private void drawText(Graphics g, String text, int x, int y) {
        int textLength = text.length();

        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            int charIndex;

            if ((charIndex = fontCharset.indexOf(c)) > -1) {
                // Example: the second character of fontCharset has index 1, so row 0 and column 1;
                // its margins 3 and 2 give a source x of 15, a width of 7 and an advance of 8.
                int row = charIndex / 26;
                int col = charIndex % 26;
                int leftMargin = glyphMargins[charIndex << 1];
                int rightMargin = glyphMargins[(charIndex << 1) + 1];

                g.drawRegion(fontImage,
                             col * 12 + leftMargin,
                             row * 18,
                             12 - leftMargin - rightMargin,
                             18,
                             0, x, y, 0);

                x += (12 - leftMargin - rightMargin) + 1;
            } else if (c == ' ') {
                x += 6;
            }
        }
    }
    /**
     * Returns the width drawText would cover for the same string, using the same per-character
     * arithmetic; the two must change together or centring and wrapping will drift.
     */
    private int measureText(String text) {
        int textLength = text.length();
        int width = 0;

        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            int charIndex;

            if ((charIndex = fontCharset.indexOf(c)) > -1) {
                width += ((12 - glyphMargins[charIndex << 1]) - glyphMargins[(charIndex << 1) + 1]) + 1;
            } else if (c == ' ') {
                width += 6;
            }
        }

        return width;
    }
    /**
     * Draws text word by word into a column width pixels wide from startX, 18 pixels per line,
     * optionally centring each line, and returns the y just below the last line. A word moves to a
     * new line when it would cross startX + width; a word wider than the column still gets drawn
     * on its own line. Text with no space is drawn as a single line with no wrapping.
     */
    private int drawWrappedText(Graphics g, String text, int startX, int startY, int width, boolean center) {
        int posX = startX;
        int posY = startY;

        int textLength = text.length();
        wordBuffer.setLength(0);
        lineBuffer.setLength(0);

        // Only text containing a space is split; otherwise the loop is skipped and the final step
        // draws the whole string.
        if (text.indexOf(' ') != -1) {
            for (int i = 0; i < textLength; i++) {
                boolean hasChar;
                int spaceWidth;
                char c;

                // Reads one word, collecting characters until a space or the end; the
                // post-increment leaves i past the space that ended the word.
                do {
                    hasChar = (c = text.charAt(i++)) != ' ';

                    if (hasChar) {
                        wordBuffer.append(c);
                    }
                } while (hasChar && i < textLength);

                if (wordBuffer.length() > 0) {
                    int wordWidth = measureText(wordBuffer.toString());

                    // The word would overflow, so the line built so far is drawn first, trimmed of
                    // its trailing space, and the word starts the next line.
                    if (posX + wordWidth > startX + width) {
                        posX = startX;
                        int lineX = startX;

                        String line = lineBuffer.toString().trim();

                        if (center) {
                            lineX = startX + ((width >> 1) - (measureText(line) >> 1));
                        }

                        drawText(g, line, lineX, posY);
                        posY += 18;
                        lineBuffer.setLength(0);
                    }

                    lineBuffer.append(wordBuffer);
                    posX += wordWidth;
                }

                // A space ended the word; if even the space does not fit, the line is flushed
                // here.
                if (!hasChar) {
                    spaceWidth = measureText(" ");

                    if (posX + spaceWidth > startX + width) {
                        posX = startX;
                        int lineX = startX;
                        String line = lineBuffer.toString();

                        if (center) {
                            lineX = startX + ((width >> 1) - (measureText(line) >> 1));
                        }

                        drawText(g, line, lineX, posY);
                        posY += 18;
                        lineBuffer.setLength(0);
                    }

                    // No space is added at the start of a line, so wrapped lines never begin with
                    // one. Example: startX 10, width 100, posX 106 after a word: 106 + 6 > 110, so
                    // the line is drawn, posX returns to 10 and the space is dropped.
                    if (posX != startX) {
                        posX += spaceWidth;
                        lineBuffer.append(' ');
                    }

                    // Steps back so the for loop's increment lands on the character right after
                    // the space, which the inner loop has already passed.
                    i--;
                }

                wordBuffer.setLength(0);
            }
        }

        int lineX = startX;
        // Whatever remains in the line buffer, or the whole text when it has no space, is drawn as
        // the last line.
        String finalLine = (text.indexOf(' ') != -1) ? lineBuffer.toString() : text;

        if (center) {
            lineX = startX + ((width >> 1) - (measureText(finalLine) >> 1));
        }

        drawText(g, finalLine, lineX, posY);
        posY += 18;

        return posY;
    }

    /**
     * Draws the wrapped text inside the text box at the current scrollY and, when the text is
     * taller than the box, a 5-pixel scrollbar just right of it. The clip is narrowed to the box
     * plus that bar and restored at the end, so lines scrolled above or below the box are cut off.
     */
    private void drawScrollableText(Graphics g, String title, String text) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(textBoxX, textBoxY, textBoxWidth + 5, textBoxHeight);
        int y = scrollY;

        textEndY = drawWrappedText(g, text, textBoxX, y, textBoxWidth, false);

        // Measured only while scrolling starts at the top, so scrollRange is the full overflow and
        // later offsets can be read against it.
        if (scrollNeedsUpdate) {
            scrollRange = textEndY - (textBoxY + textBoxHeight);

            if (scrollRange < 0) {
                scrollRange = 0;
            }

            scrollNeedsUpdate = false;
        }

        if (scrollRange > 0) {
            scrollOffset = textEndY - (textBoxY + textBoxHeight);

            if (scrollOffset < 0) {
                scrollOffset = 0;
            }

            // An offset equal to the range puts the 5-pixel thumb at the box top and an offset of
            // 0 at the bottom. Example: box y 60, height 240, range 120, offset 60: 295 - 60 * 235
            // / 120 = 295 - 117 = 178 with integer division.
            int thumbY = textBoxY + textBoxHeight - 5 - (scrollOffset * (textBoxHeight - 5) / scrollRange);
            g.setColor(0xFF0000);
            g.fillRect(textBoxX + textBoxWidth, thumbY, 5, 5);

            g.setColor(0x000000);
            // Black fills the track from below the thumb to the box bottom.
            g.fillRect(textBoxX + textBoxWidth, thumbY + 5, 5, textBoxY + textBoxHeight - thumbY);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * Uses the same box, clip and scrollbar handling as drawScrollableText, but draws each array
     * entry as its own centred, wrapped block, one after another.
     */
    private void drawScrollableList(Graphics g, String ignored, String[] items) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(textBoxX, textBoxY, textBoxWidth + 5, textBoxHeight);
        int y = scrollY;

        for (int i = 0; i < items.length; i++) {
            y = drawWrappedText(g, items[i], textBoxX, y, textBoxWidth, true);
        }

        textEndY = y;

        if (scrollNeedsUpdate) {
            scrollRange = textEndY - (textBoxY + textBoxHeight);

            if (scrollRange < 0) {
                scrollRange = 0;
            }

            scrollNeedsUpdate = false;
        }

        if (scrollRange > 0) {
            scrollOffset = textEndY - (textBoxY + textBoxHeight);

            if (scrollOffset < 0) {
                scrollOffset = 0;
            }

            int thumbY = textBoxY + textBoxHeight - 5 - (scrollOffset * (textBoxHeight - 5) / scrollRange);
            g.setColor(0xFF0000);
            g.fillRect(textBoxX + textBoxWidth, thumbY, 5, 5);

            g.setColor(0x000000);
            g.fillRect(textBoxX + textBoxWidth, thumbY + 5, 5, textBoxY + textBoxHeight - thumbY);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * Only records the new screen and raises stateChanged; run prepares its resources and layout
     * on the loop's next pass, before it requests the next repaint.
     */
    private void setScreen(int screen) {
        this.screenState = screen;
        stateChanged = true;
    }
    /**
     * Handles both input and drawing for the current screenState; keyPressed only leaves a value
     * in pendingKey. States: -5 and -4 splash logos, -3 main menu, -2 options, -1 start submenu, 0
     * about, 1 how-it-works pages, 3 repellent running, 4 language picker, 5 duration picker. Most
     * screens read a key only on a frame with nothing left to redraw, and draw only when
     * needsRedraw is set, so unchanged frames draw nothing. pendingKey holds Canvas game actions
     * (UP, LEFT, RIGHT, DOWN, FIRE), -20000 or -30000 for the soft-key combinations, or
     * -1000 for none.
     */
    public final void paint(Graphics g) {
        // The first call only captures the canvas size that run's layouts need; nothing is drawn
        // on it.
        if (firstFrame) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            firstFrame = false;
            return;
        }

        if (screenState == 3) {
            // The -30000 key leaves the running screen: a tone plays, and the running-screen font
            // is dropped so run, finding fontImage null, reloads the menu font for the main menu.
            if (!needsRedraw && pendingKey == -30000) {
                try {
                    Manager.playTone(127, 1000, 100);
                } catch (Exception e) {}

                fontImage = null;
                System.gc();
                setScreen(-3);

                return;
            }

            if (needsRedraw) {
                // Redraw order, back to front: flat colour, one of the two spirals, base light,
                // the current beam frame, the lit image, the current smoke frame, then either the
                // dead mosquitoes or a tip.
                g.setColor(0xE7A700);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (altSpiralShown) {
                    g.drawImage(spiralAltImage, spiralX, spiralY, 0);
                } else {
                    g.drawImage(backgroundImage, spiralX, spiralY, 0);
                }

                g.drawImage(baseLightImage, 0, 0, 0);

                g.drawRegion(lightBeamImage, lightFrameWidth * lightFrame, 0, lightFrameWidth, lightFrameHeight, 0, lightDestX, lightDestY, 0);
                g.drawImage(lightImage, lightX, lightY, 0);

                g.drawRegion(smokeImage, smokeFrameWidth * smokeFrame, 0, smokeFrameWidth, smokeFrameHeight, 0, smokeX, smokeY, 0);

                if (!altSpiralShown) {
                    // Mosquitoes appear cumulatively: with mosquitoFrame 2, frames 0, 1 and 2 are
                    // drawn, each at its own pair in deadMosquitoPositions; -1 draws none.
                    for (int i = 0; i <= mosquitoFrame; i++) {
                        g.drawRegion(deadMosquitoImage, mosquitoFrameWidth * i, 0, mosquitoFrameWidth, mosquitoFrameHeight, 0,
                                     deadMosquitoPositions[i << 1], deadMosquitoPositions[(i << 1) + 1], 0);
                    }
                } else {
                    // The tip is wrapped and centred across the full width less one pixel per
                    // side, starting tipTopOffset below the base light image.
                    drawWrappedText(g, getLabel(1, tipIndex), 1, tipTopOffset + baseLightImage.getHeight(), screenWidth - 2, true);
                }

                needsRedraw = false;
            }

            // The back icon is drawn on every frame, not only on redraw frames.
            drawBackIcon(g, 1);

            // The smoke frame advances on every frame, about every 66 ms, but smoke is drawn only
            // on redraw frames, so the frame seen is whichever is current at that moment.
            smokeFrame = (smokeFrame + 1) % 4;

            long time = System.currentTimeMillis();

            // Every 25 seconds the view flips between spiral-with-mosquitoes and spiral-with-tip.
            // Because run sets tipStartTime 20 seconds in the past, the first flip comes about 5
            // seconds after entry and shows the running notice.
            if (time - tipStartTime > 25000) {
                needsRedraw = true;
                tipStartTime = time;

                if (firstTipPending) {
                    tipIndex = 10;
                    firstTipPending = false;
                } else {
                    // The remainder of nextInt by 10 lies in -9 to 9, so its absolute value picks
                    // tip 0 to 9; for example -37 gives -7 and then 7.
                    tipIndex = Math.abs(random.nextInt() % 10);
                }

                altSpiralShown = !altSpiralShown;
            }

            // toneRamp climbs by one per tick from 100 (set in run) and then holds at 200. At
            // about one tick per 66 ms frame the climb takes about 100 frames, roughly 6.6 s. Once
            // at 200, every tick asks the loop thread to stop the music player and plays the
            // highest note playTone takes, 127; its exceptions are ignored.
            if (time - lastToneTime > 40) {
                toneRamp++;

                if (toneRamp > 200) {
                    toneRamp = 200;
                }

                if (toneRamp < 200) {
                    if (soundEnabled) {
                    }
                } else {
                    if (player != null) {
                        stopAudioRequested = true;
                    }

                    try {
                        Manager.playTone(127, 1000, 100);
                    } catch (Exception e) {}
                }

                lastToneTime = time;
            }

            // The beam alternates between its two frames every 300 ms.
            if (time - lastLightFrameTime > 300) {
                lightFrame = (lightFrame + 1) % 2;
                lastLightFrameTime = time;
                needsRedraw = true;
            }

            // Every 1.2 seconds one more mosquito appears; after all four the count restarts from
            // none, a five-step cycle of 6 seconds.
            if (time - lastMosquitoFrameTime > 1200) {
                if (mosquitoFrame == 3) {
                    mosquitoFrame = -1;
                } else {
                    mosquitoFrame++;
                }

                lastMosquitoFrameTime = time;
                needsRedraw = true;
            }

            // Countdown, skipped when timerRemaining is -1000: once 2 seconds or more have passed,
            // the elapsed time is subtracted. At zero the loop ends and the program saves and
            // exits instead of returning to a menu. Example: 30 minutes is 1,800,000 ms, about 900
            // ticks.
            if (timerRemaining != -1000 && time - lastTimerTick >= 2000) {
                timerRemaining -= time - lastTimerTick;
                lastTimerTick = time;

                if (timerRemaining <= 0) {
                    exitRequested = true;
                }
            }

            return;
        }

        if (screenState == -3) {
            // Keys are handled only on a frame with nothing to redraw; a key that arrives while a
            // redraw is pending stays in pendingKey until a later frame.
            if (!needsRedraw) {
                // DOWN and UP wrap around the three entries: DOWN from entry 2 goes to 0, UP from
                // 0 to 2.
                if (pendingKey == DOWN) {
                    selectedItem = (selectedItem + 1) % getItemCount(2);
                    needsRedraw = true;
                } else if (pendingKey == UP) {
                    selectedItem--;

                    if (selectedItem < 0) {
                        selectedItem = getItemCount(2) - 1;
                    }

                    needsRedraw = true;
                } else if (pendingKey == FIRE) {
                    // FIRE opens the start submenu or the options, or ends the loop, which then
                    // saves the settings and exits.
                    if (selectedItem == 0) {
                        setScreen(-1);

                        return;
                    } else if (selectedItem == 1) {
                        setScreen(-2);

                        return;
                    } else if (selectedItem == 2) {
                        exitRequested = true;

                        return;
                    }
                }

                pendingKey = -1000;
            }

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);

                for (int i = 0; i < getItemCount(2); i++) {
                    int y = mainMenuPositions[i][1];
                    int x = mainMenuPositions[i][0];

                    if (selectedItem == i) {
                        // The button is centred on the screen, buttonTextOffset above the label so
                        // the 18 px text sits in its middle.
                        g.drawImage(selectedButtonImage, screenWidth / 2, y - buttonTextOffset, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawImage(buttonImage, screenWidth / 2, y - buttonTextOffset, Graphics.HCENTER | Graphics.TOP);
                    }

                    drawText(g, getLabel(2, i), x, y);
                }

                needsRedraw = false;
            }

            return;
        }

        if (screenState == -2) {
            if (!needsRedraw) {
                // Entries 0 and 1 are the two sound labels and only the one matching soundEnabled
                // is shown, so navigation steps over the hidden one. Example with sound on: DOWN
                // from 0 gives 1, hidden, so 2; UP from 2 gives 1, hidden, so 0.
                if (pendingKey == DOWN) {
                    selectedItem = (selectedItem + 1) % getItemCount(3);

                    if (selectedItem == 0 && !soundEnabled) {
                        selectedItem++;
                    }

                    if (selectedItem == 1 && soundEnabled) {
                        selectedItem++;
                    }

                    needsRedraw = true;
                } else if (pendingKey == UP) {
                    selectedItem--;

                    if (selectedItem < 0) {
                        selectedItem = getItemCount(3) - 1;
                    }

                    // With sound off, UP landing on the hidden entry 0 wraps to the last entry
                    // instead.
                    if (selectedItem == 0 && !soundEnabled) {
                        selectedItem = getItemCount(3) - 1;
                    }

                    if (selectedItem == 1 && soundEnabled) {
                        selectedItem--;
                    }

                    needsRedraw = true;
                } else if (pendingKey == FIRE) {
                    // FIRE on a sound label toggles the setting and moves the highlight to the
                    // label now shown. Turning sound off asks run to stop the player; turning it
                    // on starts no music here, and music resumes when run next enters the main
                    // menu.
                    if (selectedItem == 1) {
                        soundEnabled = true;
                        selectedItem = 0;
                        needsRedraw = true;
                    } else if (selectedItem == 0) {
                        soundEnabled = false;
                        selectedItem = 1;
                        stopAudioRequested = true;
                        needsRedraw = true;
                    } else if (selectedItem == 2) {
                        // About and language open their own screens.
                        setScreen(0);

                        return;
                    } else if (selectedItem == 3) {
                        setScreen(4);

                        return;
                    } else if (selectedItem == 4) {
                        exitRequested = true;

                        return;
                    }
                } else if (pendingKey == -30000) {
                    setScreen(-3);
                    pendingKey = -1000;

                    return;
                }

                pendingKey = -1000;
            }

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);

                for (int i = 0; i < getItemCount(3); i++) {
                    // Only the sound label matching the current setting is drawn; both share one
                    // row.
                    if (i == 0 && !soundEnabled || (i == 1 && soundEnabled)) {
                        continue;
                    }

                    int y = optionsMenuPositions[i][1];
                    int x = optionsMenuPositions[i][0];

                    if (selectedItem == i) {
                        g.drawImage(selectedButtonImage, screenWidth / 2, y - buttonTextOffset, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawImage(buttonImage, screenWidth / 2, y - buttonTextOffset, Graphics.HCENTER | Graphics.TOP);
                    }

                    drawText(g, getLabel(3, i), x, y);
                }

                drawBackIcon(g, 1);

                needsRedraw = false;
            }

            return;
        }

        if (screenState == -1) {
            // Same wrap-around navigation as the main menu over two entries: FIRE on the first
            // opens the duration picker, on the second the help pages, and -30000 returns to the
            // main menu.
            if (!needsRedraw) {
                if (pendingKey == DOWN) {
                    selectedItem = (selectedItem + 1) % getItemCount(10);
                    needsRedraw = true;
                } else if (pendingKey == UP) {
                    selectedItem--;

                    if (selectedItem < 0) {
                        selectedItem = getItemCount(10) - 1;
                    }

                    needsRedraw = true;
                } else if (pendingKey == FIRE) {
                    if (selectedItem == 0) {
                        setScreen(5);

                        return;
                    } else if (selectedItem == 1) {
                        setScreen(1);

                        return;
                    }
                } else if (pendingKey == -30000) {
                    setScreen(-3);
                    pendingKey = -1000;

                    return;
                }

                pendingKey = -1000;
            }

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);

                for (int i = 0; i < getItemCount(10); i++) {
                    int y = startMenuPositions[i][1];
                    int x = startMenuPositions[i][0];

                    if (selectedItem == i) {
                        g.drawImage(selectedButtonImage, screenWidth / 2, y - buttonTextOffset, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawImage(buttonImage, screenWidth / 2, y - buttonTextOffset, Graphics.HCENTER | Graphics.TOP);
                    }

                    drawText(g, getLabel(10, i), x, y);
                }

                drawBackIcon(g, 1);

                needsRedraw = false;
            }

            return;
        }

        if (screenState == 1) {
            // DOWN scrolls the text up 18 pixels only while it still runs past the box bottom, and
            // UP scrolls back only until scrollY reaches listTopY, so 18-pixel steps land exactly
            // on the top again.
            if (!needsRedraw) {
                if (pendingKey == DOWN) {
                    if (textEndY > textBoxY + textBoxHeight) {
                        scrollY -= 18;
                    }

                    needsRedraw = true;
                } else if (pendingKey == UP) {
                    if (scrollY < listTopY) {
                        scrollY += 18;
                    }

                    needsRedraw = true;
                } else if (pendingKey == -30000 || pendingKey == FIRE) {
                    if (selectedItem == 0) {
                        selectedItem++;
                        listTopY = textBoxY + 6;
                        scrollY = listTopY;
                        scrollNeedsUpdate = true;
                        needsRedraw = true;
                    } else if (selectedItem == 1) {
                        setScreen(-1);

                        return;
                    }
                } else if (pendingKey == -20000) {
                    if (selectedItem == 0) {
                        setScreen(-1);

                        return;
                    }
                }
            }

            // Unlike the menus, this screen discards a key that arrived while a redraw was
            // pending.
            pendingKey = -1000;

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(0);
                g.drawRect(textBoxX - 2, textBoxY - 2, textBoxWidth + 3, textBoxHeight + 3);
                g.setColor(0xF5B800);
                g.fillRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);

                // Page 0 shows back in the left corner and OK in the right, matching -20000 and
                // -30000; page 1 shows only back, in the right corner.
                if (selectedItem == 0) {
                    drawScrollableText(g, null, getLabel(5, 0));
                    drawBackIcon(g, 0);
                    g.drawImage(okIcon, screenWidth - okIcon.getWidth(), screenHeight - okIcon.getHeight(), 0);
                } else {
                    drawScrollableText(g, null, getLabel(6, 0));
                    drawBackIcon(g, 1);
                }

                needsRedraw = false;
            }

            return;
        }

        if (screenState == 4) {
            if (!needsRedraw) {
                // RIGHT and LEFT step through the seven languages and stop at either end rather
                // than wrapping.
                if (pendingKey == RIGHT) {
                    selectedItem++;

                    if (selectedItem == getItemCount(4)) {
                        selectedItem--;
                    }

                    needsRedraw = true;
                } else if (pendingKey == LEFT) {
                    selectedItem--;

                    if (selectedItem < 0) {
                        selectedItem = 0;
                    }

                    needsRedraw = true;
                } else if (pendingKey == -30000) {
                    // Going back to the options works only when saved settings existed; on a first
                    // run neither the back action nor its icon is offered.
                    if (!noSavedRecords) {
                        setScreen(-2);

                        return;
                    }
                } else if (pendingKey == FIRE) {
                    // FIRE adopts the language shown and opens the main menu, whose labels run
                    // then lays out in that language.
                    selectedLanguage = selectedItem;
                    setScreen(-3);

                    return;
                }
            }

            pendingKey = -1000;

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);
                // One button shows the current choice centred in it, with the title above; arrows
                // appear only on sides that can still move, left past entry 0 and right before
                // entry 6.
                g.drawImage(buttonImage, screenWidth >> 1, listTopY, Graphics.HCENTER | Graphics.TOP);
                drawText(g, getLabel(8, 0), (screenWidth >> 1) - (measureText(getLabel(8, 0)) >> 1), headerY);

                drawText(g, getLabel(4, selectedItem),
                         (screenWidth >> 1) - (measureText(getLabel(4, selectedItem)) >> 1),
                         listTopY + buttonTextOffset);

                if (selectedItem > 0) {
                    // Each arrow is a white triangle shifted 2 pixels up and left, covered by a
                    // green one, which leaves a white edge.
                    g.setColor(0xffffff);
                    g.fillTriangle(leftArrowCoords[0] - 2, leftArrowCoords[1] - 2, leftArrowCoords[2] - 2,
                                   leftArrowCoords[3] - 2, leftArrowCoords[4] - 2, leftArrowCoords[5] - 2);
                    g.setColor(0x00ff00);
                    g.fillTriangle(leftArrowCoords[0], leftArrowCoords[1], leftArrowCoords[2],
                                   leftArrowCoords[3], leftArrowCoords[4], leftArrowCoords[5]);
                }

                if (selectedItem < 6) {
                    g.setColor(0xffffff);
                    g.fillTriangle(rightArrowCoords[0] - 2, rightArrowCoords[1] - 2, rightArrowCoords[2] - 2,
                                   rightArrowCoords[3] - 2, rightArrowCoords[4] - 2, rightArrowCoords[5] - 2);
                    g.setColor(0x00ff00);
                    g.fillTriangle(rightArrowCoords[0], rightArrowCoords[1], rightArrowCoords[2],
                                   rightArrowCoords[3], rightArrowCoords[4], rightArrowCoords[5]);
                }

                if (!noSavedRecords) {
                    drawBackIcon(g, 1);
                }

                needsRedraw = false;
            }

            return;
        }

        if (screenState == 0) {
            if (!needsRedraw) {
                if (pendingKey == DOWN) {
                    if (textEndY > textBoxY + textBoxHeight) {
                        scrollY -= 18;
                    }

                    needsRedraw = true;
                } else if (pendingKey == UP) {
                    if (scrollY < listTopY) {
                        scrollY += 18;
                    }

                    needsRedraw = true;
                } else if (pendingKey == -30000 || pendingKey == FIRE) {
                    setScreen(-2);

                    return;
                }
            }

            pendingKey = -1000;

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);

                g.setColor(0);
                g.drawRect(textBoxX - 2, textBoxY - 2, textBoxWidth + 3, textBoxHeight + 3);
                g.setColor(0xF5B800);
                g.fillRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);

                drawScrollableList(g, null, copyrightLines);
                drawBackIcon(g, 1);

                needsRedraw = false;
            }

            return;
        }

        if (screenState == 5) {
            if (!needsRedraw) {
                // Same clamped LEFT and RIGHT stepping as the language picker, over five entries;
                // -30000 returns to the start submenu.
                if (pendingKey == RIGHT) {
                    selectedItem++;

                    if (selectedItem == getItemCount(9)) {
                        selectedItem--;
                    }

                    needsRedraw = true;
                } else if (pendingKey == LEFT) {
                    selectedItem--;

                    if (selectedItem < 0) {
                        selectedItem = 0;
                    }

                    needsRedraw = true;
                } else if (pendingKey == -30000) {
                    setScreen(-1);

                    return;
                } else if (pendingKey == FIRE) {
                    // FIRE converts the choice to milliseconds (30 minutes is 30 * 60 * 1000 =
                    // 1,800,000) and starts the running screen.
                    if (selectedItem == 0) {
                        timerRemaining = 1800000; // 30 minutes
                    } else if (selectedItem == 1) {
                        timerRemaining = 3600000; // 1 hour
                    } else if (selectedItem == 2) {
                        timerRemaining = 10800000; // 3 hours
                    } else if (selectedItem == 3) {
                        timerRemaining = 21600000; // 6 hours
                    } else {
                        timerRemaining = -1000; // no timer
                    }

                    setScreen(3);

                    return;
                }
            }

            pendingKey = -1000;

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.drawImage(buttonImage, screenWidth >> 1, listTopY, Graphics.HCENTER | Graphics.TOP);
                drawText(g, getLabel(7, 0), (screenWidth >> 1) - (measureText(getLabel(7, 0)) >> 1), headerY);
                drawText(g, getLabel(9, selectedItem),
                         (screenWidth >> 1) - (measureText(getLabel(9, selectedItem)) >> 1),
                         listTopY + buttonTextOffset);

                if (selectedItem > 0) {
                    g.setColor(0xffffff);
                    g.fillTriangle(leftArrowCoords[0] - 2, leftArrowCoords[1] - 2, leftArrowCoords[2] - 2,
                                   leftArrowCoords[3] - 2, leftArrowCoords[4] - 2, leftArrowCoords[5] - 2);
                    g.setColor(0x00ff00);
                    g.fillTriangle(leftArrowCoords[0], leftArrowCoords[1], leftArrowCoords[2],
                                   leftArrowCoords[3], leftArrowCoords[4], leftArrowCoords[5]);
                }

                // The right arrow is hidden on the last entry, 4.
                if (selectedItem < 4) {
                    g.setColor(0xffffff);
                    g.fillTriangle(rightArrowCoords[0] - 2, rightArrowCoords[1] - 2, rightArrowCoords[2] - 2,
                                   rightArrowCoords[3] - 2, rightArrowCoords[4] - 2, rightArrowCoords[5] - 2);
                    g.setColor(0x00ff00);
                    g.fillTriangle(rightArrowCoords[0], rightArrowCoords[1], rightArrowCoords[2],
                                   rightArrowCoords[3], rightArrowCoords[4], rightArrowCoords[5]);
                }

                drawBackIcon(g, 1);

                needsRedraw = false;
            }

            return;
        }

        if (screenState == 0) {
            if (!needsRedraw) {
                if (pendingKey == DOWN) {
                    if (textEndY > textBoxY + textBoxHeight) {
                        scrollY -= 18;
                    }

                    needsRedraw = true;
                } else if (pendingKey == UP) {
                    if (scrollY < listTopY) {
                        scrollY += 18;
                    }

                    needsRedraw = true;
                } else if (pendingKey == -30000 || pendingKey == FIRE) {
                    setScreen(-2);

                    return;
                }
            }

            pendingKey = -1000;

            if (needsRedraw) {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(0);
                g.drawRect(textBoxX - 2, textBoxY - 2, textBoxWidth + 3, textBoxHeight + 3);
                g.setColor(0xF5B800);
                g.fillRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
                drawScrollableList(g, null, copyrightLines);
                drawBackIcon(g, 1);
                needsRedraw = false;
            }

            return;
        }

        // First logo, drawn every frame; 3.5 seconds after loadLogo stamped tipStartTime, the
        // second logo follows.
        if (screenState == -5) {
            g.drawImage(backgroundImage, 0, 0, 0);

            long time = System.currentTimeMillis();

            if (time - tipStartTime > 3500) {
                setScreen(-4);
            }

            return;
        }

        // Second logo: after another 3.5 seconds the saved settings are read, then the main menu
        // opens, or the language picker when none were found.
        if (screenState == -4) {
            g.drawImage(backgroundImage, 0, 0, 0);

            long time = System.currentTimeMillis();

            if (time - tipStartTime > 3500) {
                // Settings count as missing until a store with at least one record is read;
                // openRecordStore with false throws when the store does not exist, which lands in
                // the catch with the flag still set.
                noSavedRecords = true;

                RecordStore rs = null;
                try {
                    String storeName = "RECORDM";
                    rs = RecordStore.openRecordStore(storeName, false);
                    String[] stores = RecordStore.listRecordStores();

                    if (stores != null && rs.getNumRecords() > 0) {
                        noSavedRecords = false;

                        RecordEnumeration re = rs.enumerateRecords(null, null, false);
                        int recordId = 0;
                        byte[] b = null;

                        // record 1 holds the language, the following ones the sound flag; the
                        // enumeration order is up to the platform, so each is told by its id
                        while (re.hasNextElement()) {
                            recordId = re.nextRecordId();
                            b = rs.getRecord(recordId);

                            if (recordId == 1) {
                                selectedLanguage = b[0];
                            } else {
                                if (b[0] == 1) {
                                    soundEnabled = true;
                                } else {
                                    soundEnabled = false;
                                }
                            }
                        }
                    }

                    // The store is closed on both paths; an error while closing in the error path
                    // is ignored.
                    rs.closeRecordStore();
                } catch (Exception e) {
                    try {
                        if (rs != null) {
                            rs.closeRecordStore();
                        }
                    } catch (Exception ex) {}
                }

                if (noSavedRecords) {
                    setScreen(4);
                } else {
                    setScreen(-3);
                }

                return;
            }
        }
    }
    /**
     * Drops the screen-specific images and requests garbage collection before the next screen
     * loads its own, so both sets are not held at once; the font and the two corner icons are
     * kept.
     */
    private void clearImages() {
        backgroundImage = null;
        buttonImage = null;
        selectedButtonImage = null;
        spiralAltImage = null;
        smokeImage = null;
        lightImage = null;
        baseLightImage = null;
        lightBeamImage = null;
        deadMosquitoImage = null;
        System.gc();
    }

    /**
     * Loads one of two logo images as the background, clears any pending key and stamps
     * tipStartTime so the 3.5-second delay counts from here. A failed load is ignored and leaves
     * backgroundImage null.
     */
    private void loadLogo(int index) {
        pendingKey = -1000;
        clearImages();
        try {
            if (index == 0) {
                backgroundImage = Image.createImage("/logo.png");
            } else {
                backgroundImage = Image.createImage("/logo2.png");
            }
        } catch (Exception e) {}
        tipStartTime = System.currentTimeMillis();
    }
    /**
     * Draws the back icon in a bottom corner: side 1 the right, any other value the left.
     */
    private void drawBackIcon(Graphics g, int side) {
        int x = 0;

        if (side == 1) {
            x = screenWidth - backIcon.getWidth();
        }

        int y = screenHeight - backIcon.getHeight();
        g.drawImage(backIcon, x, y, 0);
    }
    /**
     * Turns a raw key code into one value in pendingKey for paint: -30000 or -20000 for the keys
     * treated as the right or left corner action, otherwise a game action, with digit keys 2, 4,
     * 5, 6 and 8 mapped to UP, LEFT, FIRE, RIGHT and DOWN. A later key overwrites one not yet
     * consumed.
     */
    public final void keyPressed(int keyCode) {
        pendingKey = -1000;

        try {
            // getGameAction throws for a code that is not a valid key; then only -6 and -7 are
            // recognised, and any other code continues to the checks below with pendingKey still
            // -1000.
            pendingKey = getGameAction(keyCode);
        } catch (Exception e) {
            if (keyCode == -6) {
                pendingKey = -20000;
                return;
            } else if (keyCode == -7) {
                pendingKey = -30000;
                return;
            }
        }

        // These code and game-action pairs all become the right-corner action, -30000. They are
        // tested before the digits and before plain game actions, so a code matched here never
        // reaches paint as FIRE even when getGameAction reported FIRE.
        if ((((pendingKey == 0 && keyCode == -22) || ((pendingKey == Integer.MIN_VALUE || pendingKey == 0) && keyCode == -7)
                || ((pendingKey == FIRE || pendingKey == 0) && keyCode == -4) || (pendingKey == 0 && keyCode == '\uE002')
                || (pendingKey == FIRE && keyCode == -7) || (pendingKey == 0 && keyCode == 22)
                || (pendingKey == GAME_B && keyCode == -203)))) {
            pendingKey = -30000;
            return;
        }

        // The matching pairs for the left-corner action, -20000.
        if (((pendingKey == 0 && keyCode == -21) || ((pendingKey == Integer.MIN_VALUE || pendingKey == 0) && keyCode == -6)
                || ((pendingKey == FIRE || pendingKey == 0) && keyCode == -1) || (pendingKey == 0 && keyCode == '\uE001')
                || (pendingKey == FIRE && keyCode == -6) || (pendingKey == 0 && keyCode == 21)
                || (pendingKey == GAME_A && keyCode == -202))) {
            pendingKey = -20000;
            return;
        }

        // Digit keys override whatever game action was reported for them.
        if (keyCode == KEY_NUM5) {
            pendingKey = FIRE;
            return;
        }

        if (keyCode == KEY_NUM2) {
            pendingKey = UP;
            return;
        }

        if (keyCode == KEY_NUM8) {
            pendingKey = DOWN;
            return;
        }

        if (keyCode == KEY_NUM4) {
            pendingKey = LEFT;
            return;
        }

        if (keyCode == KEY_NUM6) {
            pendingKey = RIGHT;
            return;
        }
    }
    /**
     * Main loop: when stateChanged is set it prepares the current screen's images, music and
     * layout, then carries out any stop request, repaints synchronously and sleeps out the rest of
     * frameDelay. Once exitRequested ends the loop, the settings are saved and the MIDlet is
     * destroyed.
     */
    public final void run() {
        while (!exitRequested) {
            long frameStart = System.currentTimeMillis();

            if (stateChanged) {
                int i;
                switch (screenState) {
                    case -3:
                    case -2:
                    case -1:
                        // The three menus share resource loading in the main-menu branch; the
                        // options and the start submenu reuse the menu images left by the screen
                        // they are entered from.
                        pendingKey = -1000;

                        if (screenState == -3) {
                            // Coming from the first-run language picker, the flag is cleared so
                            // the picker offers a back action later; otherwise the previous
                            // screen's images are released first.
                            if (noSavedRecords) {
                                noSavedRecords = false;
                            } else {
                                clearImages();
                            }

                            try {
                                backgroundImage = Image.createImage("/bg_menu.png");
                                buttonImage = Image.createImage("/btn_menu.png");
                                selectedButtonImage = Image.createImage("/btn_menu2.png");

                                // The font and icons load only when missing; fontImage is null
                                // after the running screen, so the menu font is reloaded then.
                                if (fontImage == null) {
                                    fontImage = Image.createImage("/enable.png");
                                }

                                if (okIcon == null) {
                                    okIcon = Image.createImage("/ic_ok.png");
                                }

                                if (backIcon == null) {
                                    backIcon = Image.createImage("/ic_atras.png");
                                }

                                stopPlayer();

                                try {
                                    stopPlayer();

                                    // Menu music starts only with sound on; any failure to create
                                    // or start the player is ignored and the menus carry on
                                    // silently.
                                    if (soundEnabled) {
                                        player = Manager.createPlayer(getClass().getResourceAsStream("/anti.mid"), "audio/midi");
                                        player.prefetch();

                                        if (player != null) {
                                            player.start();
                                        }
                                    }
                                } catch (Exception e) {}
                            } catch (Exception e) {}

                            // Centres the three buttons: each counts as two 18-pixel text heights,
                            // 108 pixels in all, and labels are 54 pixels apart. Example: height
                            // 320 gives a first label at 160 - 54 = 106, then 160 and 214.
                            int totalHeight = (getItemCount(2) << 1) * 18;
                            int startY = (screenHeight >> 1) - (totalHeight >> 1);
                            int y = startY;
                            buttonTextOffset = (buttonImage.getHeight() >> 1) - 9;

                            for (i = 0; i < getItemCount(2); i++) {
                                // Each label's x centres its measured width; measureText uses the
                                // current language, so labels are laid out again each time the
                                // menu is entered.
                                mainMenuPositions[i][0] = (screenWidth >> 1) - (measureText(getLabel(2, i)) >> 1);
                                mainMenuPositions[i][1] = y;
                                y += 54;
                            }

                            selectedItem = 0;
                        } else if (screenState == -2) {
                            // Four entries but three visible rows: the block height counts three
                            // rows, and y advances only after entry 1, so entries 0 and 1 share
                            // the first row. Example: height 320 gives rows at 106, 160 and 214.
                            int totalHeight = ((getItemCount(3) - 1) << 1) * 18;
                            int startY = (screenHeight >> 1) - (totalHeight >> 1);
                            int y = startY;

                            for (i = 0; i < getItemCount(3); i++) {
                                optionsMenuPositions[i][0] = (screenWidth >> 1) - (measureText(getLabel(3, i)) >> 1);
                                optionsMenuPositions[i][1] = y;

                                if (i > 0) {
                                    y += 54;
                                }
                            }

                            // The highlight starts on whichever sound label is shown.
                            if (soundEnabled) {
                                selectedItem = 0;
                            } else {
                                selectedItem = 1;
                            }
                        } else {
                            // Two entries make a 72-pixel block; with height 320 the labels sit at
                            // 124 and 178.
                            int totalHeight = (getItemCount(10) << 1) * 18;
                            int startY = (screenHeight >> 1) - (totalHeight >> 1);
                            int y = startY;

                            for (i = 0; i < getItemCount(10); i++) {
                                startMenuPositions[i][0] = (screenWidth >> 1) - (measureText(getLabel(10, i)) >> 1);
                                startMenuPositions[i][1] = y;
                                y += 54;
                            }

                            selectedItem = 0;
                        }

                        needsRedraw = true;
                        break;
                    case -5:
                        // The logos only load their image here; their timing is handled in paint.
                        loadLogo(0);
                        break;
                    case -4:
                        loadLogo(1);
                        break;
                    case 0:
                    case 1:
                        selectedItem = 0;
                        // Text box for about and help: three quarters of the width, 90 pixels tall
                        // for about and three quarters of the height for help, centred and shifted
                        // 20 pixels down. Example for help at 240 by 320: 180 by 240 at x 30, y
                        // 60, text starting at 66.
                        textBoxWidth = (screenWidth / 4) * 3;

                        if (screenState == 0) {
                            textBoxHeight = 90;
                        } else {
                            textBoxHeight = (screenHeight / 4) * 3;
                        }

                        textBoxY = (screenHeight >> 1) - (textBoxHeight >> 1) + 20;
                        textBoxX = (screenWidth >> 1) - (textBoxWidth >> 1);
                        listTopY = textBoxY + 6;
                        scrollY = listTopY;
                        scrollNeedsUpdate = true;
                        needsRedraw = true;
                        tipStartTime = System.currentTimeMillis();
                        break;
                    case 3:
                        // The running screen needs its own images, so the menu ones are released
                        // first; the font is replaced by a second font image.
                        clearImages();

                        try {
                            backgroundImage = Image.createImage("/espiral.png");
                            spiralAltImage = Image.createImage("/espiral2.png");
                            smokeImage = Image.createImage("/humo.png");
                            lightImage = Image.createImage("/encendido.png");
                            baseLightImage = Image.createImage("/base_luz.png");
                            lightBeamImage = Image.createImage("/luz.png");
                            deadMosquitoImage = Image.createImage("/mosquitos_muertos.png");
                            fontImage = null;
                            fontImage = Image.createImage("/enable2.png");
                            measureText(probeText);
                            spiralWidth = backgroundImage.getWidth();
                            spiralHeight = backgroundImage.getHeight();
                            // The spiral is centred and lowered 20 pixels; the lit image and the
                            // smoke are placed from its bottom and right edges, while the beam
                            // position and the smoke x are fixed pixel values.
                            spiralX = (screenWidth >> 1) - (spiralWidth >> 1);
                            spiralY = (screenHeight >> 1) - (spiralHeight >> 1) + 20;
                            // Sprite strips are cut into equal frames laid side by side: four
                            // mosquitoes, two beam frames and four smoke frames.
                            mosquitoFrameWidth = deadMosquitoImage.getWidth() / 4;
                            mosquitoFrameHeight = deadMosquitoImage.getHeight();
                            mosquitoFrame = 0;
                            lightFrameWidth = lightBeamImage.getWidth() >> 1;
                            lightFrameHeight = lightBeamImage.getHeight();
                            smokeFrameWidth = smokeImage.getWidth() / 4;
                            smokeFrameHeight = smokeImage.getHeight();
                            altSpiralShown = false;
                            firstTipPending = true;
                            lightDestX = 7;
                            lightDestY = 7;
                            smokeX = 180;
                            lightX = (spiralX + spiralWidth) - 37;
                            smokeY = (spiralY + spiralHeight) - 30 - smokeFrameHeight;
                            lightY = (spiralY + spiralHeight) - 50;
                            tipTopOffset = 60;
                            smokeFrame = 0;

                            try {
                                // The menu music stops and, with sound on, the running-screen
                                // music starts; playback errors are ignored.
                                stopPlayer();

                                if (soundEnabled) {
                                    player = Manager.createPlayer(getClass().getResourceAsStream("/play.mid"), "audio/midi");
                                    player.prefetch();

                                    if (player != null) {
                                        player.start();
                                    }
                                }
                            } catch (Exception e) {}
                        } catch (Exception e) {}

                        // All running-screen timers start counting from here, with tipStartTime
                        // set back as paint's first tip switch expects.
                        toneRamp = 100;
                        needsRedraw = true;
                        tipStartTime = System.currentTimeMillis() - 20000;
                        lastToneTime = System.currentTimeMillis();
                        lastLightFrameTime = System.currentTimeMillis();
                        lastMosquitoFrameTime = System.currentTimeMillis();
                        lastTimerTick = System.currentTimeMillis();
                        break;
                    case 4:
                    case 5:
                        // Pickers: any key pressed before entry is dropped, the menu images are
                        // reloaded, and one button with its arrows is laid out around the screen
                        // centre.
                        pendingKey = -1000;
                        clearImages();

                        try {
                            backgroundImage = Image.createImage("/bg_menu.png");
                            buttonImage = Image.createImage("/btn_menu.png");
                            selectedButtonImage = Image.createImage("/btn_menu2.png");

                            if (fontImage == null) {
                                fontImage = Image.createImage("/enable.png");
                            }

                            if (okIcon == null) {
                                okIcon = Image.createImage("/ic_ok.png");
                            }

                            if (backIcon == null) {
                                backIcon = Image.createImage("/ic_atras.png");
                            }
                        } catch (Exception e) {}

                        // The button is centred vertically, its label sits buttonTextOffset below
                        // the button top, and the title 54 pixels above it.
                        listTopY = (screenHeight >> 1) - (buttonImage.getHeight() >> 1);
                        buttonTextOffset = (buttonImage.getHeight() >> 1) - 9;
                        headerY = listTopY - 54;
                        int buttonX = (screenWidth >> 1) - (buttonImage.getWidth() >> 1);
                        leftArrowCoords[0] = (buttonX - 20) - 20;
                        leftArrowCoords[1] = listTopY + (buttonImage.getHeight() >> 1);
                        leftArrowCoords[2] = buttonX - 20;
                        leftArrowCoords[3] = listTopY;
                        leftArrowCoords[4] = buttonX - 20;
                        leftArrowCoords[5] = listTopY + buttonImage.getHeight();
                        rightArrowCoords[0] = buttonX + 20 + 20 + buttonImage.getWidth();
                        rightArrowCoords[1] = listTopY + (buttonImage.getHeight() >> 1);
                        rightArrowCoords[2] = buttonX + 20 + buttonImage.getWidth();
                        rightArrowCoords[3] = listTopY;
                        rightArrowCoords[4] = buttonX + 20 + buttonImage.getWidth();
                        rightArrowCoords[5] = listTopY + buttonImage.getHeight();
                        // Both pickers open on their first entry rather than on the current
                        // setting.
                        selectedItem = 0;
                        needsRedraw = true;
                }

                stateChanged = false;
            }

            // Stop requests raised in paint are carried out here, between frames.
            if (stopAudioRequested) {
                stopAudioRequested = false;
                stopPlayer();
            }

            // serviceRepaints blocks until paint has run, so screen changes made in paint are seen
            // by the next pass of this loop.
            repaint();
            serviceRepaints();

            // Sleeps out the rest of the frame: a 20 ms frame sleeps 46 ms, and a frame over 66 ms
            // does not sleep.
            long elapsed = System.currentTimeMillis() - frameStart;

            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {}
            }
        }

        // When the loop ends while the options screen is current, a platform request is made
        // before the settings are saved; if that request throws, notifyDestroyed is called at
        // once.
        if (screenState == -2) {
            try {
                midlet.platformRequest("http://wap.publisher.example");
            } catch (Exception e) {
                midlet.notifyDestroyed();
            }
        }

        try {
            try {
                String storeName = "RECORDM";
                // The store is deleted and recreated so the two records written below get ids 1
                // and 2, the ids the read after the second logo tells apart.
                String[] stores = RecordStore.listRecordStores();

                if (stores != null) {
                    RecordStore.deleteRecordStore(storeName);
                }

                RecordStore rs = RecordStore.openRecordStore(storeName, true);

                byte[] buffer = new byte[1];
                // The language is written as one byte, then the sound flag as 1 or 0, reusing the
                // same one-byte buffer.
                buffer[0] = (byte) selectedLanguage;
                rs.addRecord(buffer, 0, buffer.length);

                if (soundEnabled) {
                    buffer[0] = 1;
                } else {
                    buffer[0] = 0;
                }

                rs.addRecord(buffer, 0, buffer.length);
                rs.closeRecordStore();
            } catch (Exception e) {}

            // After saving, the player is stopped and the thread waits one second before
            // destroying the MIDlet; an error along the way is ignored.
            stopPlayer();
            Thread.sleep(1000);
        } catch (Exception e) {}

        midlet.notifyDestroyed();
    }
}
