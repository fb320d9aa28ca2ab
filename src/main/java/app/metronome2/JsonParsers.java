/*
 * Turns JSON text into either a SoundLibrary of presets or a Kit built from sections, and the two
 * entry methods return null when the text fails to parse, a required key is missing, or an
 * IllegalStateException escapes. A preset object needs "title", "bpm", "beatsPerBar" and
 * "clicksPerBeat" and yields a Sample. A setlist object needs "title" and a "sections" array whose
 * items each carry "bars" and a nested "preset". A preset list holds a "presets" array whose
 * entries may take either shape, and an optional "uuid" is stored on each result.
 */
package app.metronome2;

import app.metronome.BarPattern;
import app.metronome.Kit;
import app.metronome.Pattern;
import app.metronome.PatternFactory;
import app.metronome.Sample;
import app.metronome.SoundLibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonParsers {

    static SoundLibrary parsePresets(String json) {
        try {
            return PresetListParser.parse(new JSONObject(json));
        } catch ( IllegalStateException | JSONException ex ) {
            return null;
        }
    }

    static Kit parseSetlist(String json) {
        try {
            return SetlistParser.parse(new JSONObject(json));
        } catch ( IllegalStateException | JSONException ex ) {
            return null;
        }
    }

    private static abstract class PresetParser {

        static Sample parse(JSONObject json) throws JSONException {
            var name = json.getString("title");
            var defaultBPM = (float)json.getDouble("bpm");
            var defaultBPB = json.getInt("beatsPerBar");
            var defaultCPB = json.getInt("clicksPerBeat");
            var label = json.optString("beatPattern");
            Pattern pattern;

            // With a "beatPattern" label the pattern comes from PatternFactory; without it,
            // "firstBeatEmphasis" becomes required and sets position 1 of a plain BarPattern to
            // type 2 when true or 1 when false. The label is read with optString before this check
            // but used only when the key exists.
            if ( json.has("beatPattern") ) {
                pattern = PatternFactory.create(label, defaultBPB, defaultCPB);
            } else {
                var firstDownBeat = json.getBoolean("firstBeatEmphasis");

                var barType = firstDownBeat ? 2 : 1;
                var barPattern = new BarPattern(defaultBPB, defaultCPB);
                barPattern.setBarType(1, barType);
                pattern = barPattern;
            }

            var result = new Sample(name, defaultBPM, pattern);
            if ( json.has("uuid") ) {
                result.setLabel(json.getString("uuid"));
            }
            return result;
        }
    }

    private static abstract class SectionParser {

        static Kit.Slot parse(JSONObject json) throws JSONException {
            var repeatCount = json.getInt("bars");
            var preset = PresetParser.parse(json.getJSONObject("preset"));
            return new Kit.Slot(preset, repeatCount);
        }
    }

    private static abstract class PresetListParser {

        static SoundLibrary parse(JSONObject json) throws JSONException {
            var label = json.getString("title");
            var result = new SoundLibrary(label);

            if ( json.has("uuid") ) {
                result.setFilter(json.getString("uuid"));
            }

            var presets = json.getJSONArray("presets");
            for (int idx = 0; idx < presets.length(); idx++) {
                var preset = presets.getJSONObject(idx);

                // An entry that fails as a single preset, for example one lacking "bpm", is
                // retried as a setlist; if that also throws a JSONException, the whole list is
                // rejected and parsePresets returns null.
                try {
                    result.add(PresetParser.parse(preset));
                } catch (Exception ex) {
                    result.add(SetlistParser.parse(preset));
                }
            }

            return result;
        }
    }

    private static abstract class SetlistParser {

        static Kit parse(JSONObject json) throws JSONException {
            var name = json.getString("title");
            var result = new Kit(name);

            if ( json.has("uuid") ) {
                result.setLabel(json.getString("uuid"));
            }

            var sections = json.getJSONArray("sections");
            for (int idx = 0; idx < sections.length(); idx++) {
                result.addSegment(SectionParser.parse(sections.getJSONObject(idx)));
            }

            return result;
        }
    }
}
