/*
 * Turns a label sensor element's attributes into printer settings: a paper type paired with a
 * sensor side, a hold-print timeout and a validity state. The paper type is optional. The timeout
 * and validity calls are made on every call.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import escpos.MarkSensorCommands;
import escpos.ValidityCommands;

import org.xmlpull.v1.XmlPullParser;

class LabelSensorParser {

    public static void parseLabelSensor(CommandProcessor processor, XmlPullParser parser) {
        Map<String, MarkSensorCommands.MarkType> markTypes = new HashMap<String, MarkSensorCommands.MarkType>() {{
            put("normal", MarkSensorCommands.MarkType.Normal);
            put("black_mark",  MarkSensorCommands.MarkType.BlackMark);
            put("black_mark_and_detect_at_power_on", MarkSensorCommands.MarkType.BlackMarkAndDetectAtPowerOn);
            put("gap", MarkSensorCommands.MarkType.Gap);
            put("gap_and_detect_at_power_on", MarkSensorCommands.MarkType.GapAndDetectAtPowerOn);
        }};
        // papertype has no default, so an absent or unlisted value leaves markType null.
        MarkSensorCommands.MarkType markType = markTypes.get(parser.getAttributeValue(null, "papertype"));

        Map<String, MarkSensorCommands.SensorSide> sensorSides = new HashMap<String, MarkSensorCommands.SensorSide>() {{
            put("", MarkSensorCommands.SensorSide.FrontSide);
            put("hole_or_gap", MarkSensorCommands.SensorSide.HoleOrGap);
            put("back_side", MarkSensorCommands.SensorSide.BackSide);
        }};
        // The sensor side falls back to FrontSide when blackmark_sensor is absent or unknown. It
        // is only sent along with a recognised paper type below.
        MarkSensorCommands.SensorSide sensorSide = sensorSides.get("");
        MarkSensorCommands.SensorSide sensorSideValue= sensorSides.get(parser.getAttributeValue(null, "blackmark_sensor"));
        if (sensorSideValue != null) {
            sensorSide = sensorSideValue;
        }

        // With no recognised paper type, the sensor side is discarded, but the timeout and
        // validity calls below still run.
        if (markType != null) {
            processor.printer.setPaperType(markType, sensorSide);
        }


        // Defaults to 10000 when missing or not an integer. For example, holdprint_timeout="5000"
        // sends 5000 unchanged.
        int holdTimeout = 10000;
        String holdTimeoutAttr = parser.getAttributeValue(null, "holdprint_timeout");
        if (holdTimeoutAttr != null) {
            try {
                holdTimeout = Integer.parseInt(holdTimeoutAttr);
            } catch (NumberFormatException ex) {
                // 数値変換できない場合はデフォルト値
            }
        }

        processor.printer.setHoldPrintTimeout(holdTimeout);
        // Invalid is set after the timeout on every call, whatever the attributes held.
        processor.printer.setValidityState(ValidityCommands.ValidityState.Invalid);
    }

}
