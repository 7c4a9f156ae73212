/*
 * Keeps named boolean variables in a map and saves and loads them as XML values keyed by name.
 * Each name must be registered with addVariable before getValue or setValue is used; an unknown
 * name makes both throw NullPointerException. Registering a name again replaces its earlier
 * variable. On load, tags with no registered variable are skipped.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

public
class BooleanSettings
implements Xml.Savable
{
    private Map<String, Variable<Boolean> > map;

    public
    BooleanSettings()
    {
	map = new HashMap<String, Variable<Boolean> >();
    }



    public Variable<Boolean>
    addVariable(String name, boolean initialValue)
    {
	Variable<Boolean> variable = new SimpleVariable<Boolean>(initialValue);
	map.put(name, variable);
	return variable;
    }



    public Variable<Boolean>
    getVariable(String name)
    {
	return map.get(name);
    }



    public boolean
    getValue(String name)
    {
	return map.get(name).getValue().booleanValue();
    }



    public void
    setValue(String name, boolean value)
    {
	map.get(name).setValue(value);
    }



    public void
    save(final Xml.Saver out)
    throws IOException
    {
	// Writes one value per variable, tagged by its name; the order follows HashMap iteration and
	// is unspecified.
	for (Map.Entry<String, Variable<Boolean> > mapEntry : map.entrySet()) {
	    out.saveValue(mapEntry.getKey(), mapEntry.getValue().getValue().booleanValue());
	}
    }



    public Xml.Loader
    getXmlLoader()
    {
	return new XmlLoader();
    }



    private class
    XmlLoader
    extends Xml.AbstractLoader
    {
	public Xml.Loader
	startChild(final String tag)
	{
	    return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
		public void
		receive(Boolean value)
		throws ValueException
		{
		    // A tag with no registered variable is skipped rather than reported, so unknown
		    // entries in a file load without error.
		    Variable<Boolean> var = map.get(tag);
		    if (var != null)
			var.setValue(value);
		}
	    });
	}


	public void
	end(String tag)
	{
	}
    }
}
