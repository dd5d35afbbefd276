package zero.resource.backends.sql;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.resource.Member;
import zero.resource.Type;
import zero.resource.fields.Field;

/**
 * Builds a Member of the type from the current row: each field's value as its extractFrom reads
 * it from the field's column, converted by the field (a boolean column holds 0 or 1).
 */
public class MemberRowHandler implements RowHandler<Member> {

  private final Type type;

  public MemberRowHandler(Type type) {
    this.type = type;
  }

  public Member handle(ResultSet resultSet) {
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Field> entry : type.getFields().entrySet()) {
      values.put(entry.getKey(), entry.getValue().extractFrom(resultSet));
    }
    return new Member(type, values, true);
  }
}
