package fr.brarivan.dsl.viewpoint.collab.api.commit.description;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to parse commit description comments into structured header key->value pairs and
 * free text body.
 */
public final class CommitDescriptor {

	/**
	 * Accepts both Unix and Windows line endings when splitting, while output always uses the
	 * platform separator.
	 */
	private static final String EOL_PATTERN = "\\r?\\n"; //$NON-NLS-1$

	private static final String EOL = System.lineSeparator();

	private static final String PROP_PREFIX = "team-"; //$NON-NLS-1$

	/**
	 * Matches "team-key : value" with optional spaces around the colon; the key is group 1 and the
	 * possibly empty value group 2, e.g. "team-ticket:  " gives key "ticket" and an empty value.
	 */
	private static final Pattern PROPERTY_PATTERN = Pattern.compile(PROP_PREFIX + "(.*?)\\s*:\\s*((.*?))?"); //$NON-NLS-1$

	private static final String TN_COMMIT_PROPERTY = "technical-commit"; //$NON-NLS-1$

	private final Map<String, String> properties;

	private final String message;

	/**
	 * Utility builder allowing to build a commit description from its parts.
	 */
	public static class Builder {

		private Map<String, String> properties = new LinkedHashMap<>();

		private String message;

		public Builder addProperty(String key, String value) {
			properties.put(key, value);
			return this;
		}

		public Builder message(String aMessage) {
			this.message = aMessage;
			return this;
		}

		public Builder technicalCommit() {
			properties.put(TN_COMMIT_PROPERTY, "true"); //$NON-NLS-1$
			return this;
		}

		public CommitDescriptor build() {
			return new CommitDescriptor(this);
		}
	}

	private CommitDescriptor(String message, Map<String, String> properties) {
		// Copied so later changes to the caller's map do not affect this descriptor.
		this.properties = Maps.newLinkedHashMap(properties);
		this.message = message;
	}

	private CommitDescriptor(Builder builder) {
		// Shares the builder's map, so properties added to the builder after build() also appear
		// here.
		this.properties = builder.properties;
		this.message = builder.message;
	}

	/**
	 * Factory method constructing {@link CommitDescriptor} from commit comment.
	 * 
	 * @param comment
	 *            comment to parse
	 * @return CommitDescriptor instance
	 */
	public static CommitDescriptor createFromCommitComment(String comment) {
		if (comment == null) {
			return new CommitDescriptor(null, Collections.emptyMap());
		}
		String[] lines = comment.split(EOL_PATTERN);
		StringBuilder messageBuilder = new StringBuilder();
		boolean propertyZone = false;
		Map<String, String> properties = new LinkedHashMap<>();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			Matcher matcher = PROPERTY_PATTERN.matcher(line.trim());
			if (matcher.matches()) {
				// The first property line ends the message zone: any later non-property line is
				// dropped, not appended to the message.
				propertyZone = true;
				String value = matcher.group(2);
				// Blank values are stored as null, so a property written without a value is
				// present as a key but reads as null.
				if (value != null && value.trim().isEmpty()) {
					value = null;
				}
				properties.put(matcher.group(1), value);
			} else {
				if (!propertyZone) {
					// Each message line is re-terminated with the platform separator, so "a\nb"
					// becomes "a" EOL "b" EOL.
					messageBuilder.append(line).append(EOL);
				}
			}
		}
		final String message = messageBuilder.toString();
		// A comment with no text before the properties yields a null message rather than an empty
		// one.
		return new CommitDescriptor(message.isEmpty() ? null : message, properties);
	}

	/**
	 * Gets specified property. Value <b>null</b> means empty property in description.
	 * 
	 * @param propertyName
	 *            name of property
	 * @return value of given property, or <b>null</b> if such property is not found or if its value
	 *         was not set
	 */
	public String getProperty(String propertyName) {
		return this.properties.get(propertyName);
	}

	/**
	 * Returns unmodifiable map with properties.
	 * 
	 * @return unmodifiable view of the properties
	 */
	public Map<String, String> getAllProperties() {
		return Collections.unmodifiableMap(this.properties);
	}

	/**
	 * Checks if property {@link CommitDescriptor#TN_COMMIT_PROPERTY} has been set.
	 * 
	 * @return <b>true</b> if property is set, <b>false</b> if property is not set or has not
	 *         expected value
	 */
	public boolean isTechnicalCommit() {
		// Only the case-insensitive value "true" counts; a missing or null value gives false.
		return Boolean.valueOf(getProperty(TN_COMMIT_PROPERTY));
	}

	/**
	 * Checks if there is a property at given name and if property value is equals to
	 * Boolean.string(True).
	 * 
	 * @param propertyName
	 *            name of property
	 * @return true if there is property with value equal to Boolean.string(True), false otherwise
	 */
	public boolean getBooleanProperty(String propertyName) {
		String value = this.properties.get(propertyName);
		if (value != null) {
			return Boolean.valueOf(value);
		}
		return false;
	}

	/**
	 * Gets message that appeared in commit description before any properties.
	 * 
	 * @return message part of commit description
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * Returns a string representation in form:
	 * <ul>
	 * <li>message</li>
	 * <li>Line separator</li>
	 * <li>Line separator</li>
	 * <li>team-key : value line separator</li>
	 * <li>team-key : value line separator</li>
	 * <li>...</li>
	 * <li>team-key : value line separator</li>
	 * </ul>
	 * 
	 * @return string representation of the commit description
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (message != null && !message.isEmpty()) {
			for (String line : message.split(EOL_PATTERN)) {
				builder.append(line).append(EOL);
			}
			// The extra separator leaves a blank line between message and properties; on re-parse
			// that blank line becomes part of the message.
			builder.append(EOL);
		}
		for (Map.Entry<String, String> prop : properties.entrySet()) {
			builder.append(PROP_PREFIX).append(prop.getKey()).append(" : "); //$NON-NLS-1$
			String value = prop.getValue();
			if (value != null) {
				builder.append(value);
			}
			builder.append(EOL);
		}
		return builder.toString();
	}

}
